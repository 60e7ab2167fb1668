package com.milaren.core.saveload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milaren.app.StartHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SaveLoadTest {

    @TempDir
    Path dir;

    @Test
    void savesEmptiesAndLoadsAndReportsFilesItCannotLoadFully() throws Exception {
        // a folder whose name has a space: the saved file lands next to the script and loads back from there
        final Path folder = Files.createDirectory(dir.resolve("my configs"));
        final Path model = StartHelper.copyExample(folder, "saveload.3df");
        final Path script = StartHelper.copyExample(folder, "saveload.script");
        // The other files the script uses are copied into the same folder as the script.
        StartHelper.copyExample(folder, "saveload-incompatible.xml");
        StartHelper.copyExample(folder, "saveload-old.xml");
        StartHelper.copyExample(folder, "saveload-unknown.xml");

        // the load reports go to the log on standard error
        final PrintStream err = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush means the log is in the buffer by the time it is read. The finally block
        // restores System.err even when the run throws, so later tests are not redirected.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        final String out;
        try {
            out = StartHelper.run("datafile=" + model, "script=" + script);
        } finally {
            System.setErr(err);
        }
        final String report = log.toString(StandardCharsets.UTF_8);

        // the saved file holds both parents, the child with its connection, and the values
        final String saved = Files.readString(folder.resolve("saved.xml"), StandardCharsets.UTF_8);
        assertTrue(saved.startsWith("<savedscene pmid=\"saveload\" pmversion=\"1.1.0\""), saved);
        assertTrue(saved.contains("<component id=\"A1\""), saved);
        assertTrue(saved.contains("<component id=\"A3\""), saved);
        assertTrue(saved.contains("<component id=\"B2\""), saved);
        assertTrue(saved.contains("<cv id=\"child\" master=\"true\" mplug=\"slotplug\" objectid=\"B2\""), saved);
        assertTrue(saved.contains("<v id=\"color\" setstatus=\"user\" value=\"blue\""), saved);
        assertTrue(saved.contains("<v id=\"color\" setstatus=\"user\" value=\"green\""), saved);
        assertTrue(saved.contains("<v id=\"size\" setstatus=\"user\" value=\"large\""), saved);

        // loaded back after emptyworld: the same components, connection and values
        assertTrue(out.contains("Parent: [A1]"), out);
        assertTrue(out.contains("Name: [Child no. 2]"), out);
        assertTrue(out.contains("Child: [B2]"), out);
        assertTrue(out.contains("Status: [Connected]"), out);
        // The -1 limit keeps a trailing empty part, so a marker at the very end is still counted.
        assertEquals(7, out.split("SUCCES - ", -1).length - 1, out);
        assertFalse(out.contains("FAILED"), out);
        assertTrue(out.trim().endsWith("*** done ***"), out);

        // the round trip loads without a report; the older file and the unknown type are reported
        assertEquals(2, report.split("ERROR REPORT", -1).length - 1, report);
        // There is no space after the colon: the report text is matched exactly as these two
        // strings join.
        assertTrue(report.contains("The configuration just loaded is compatible with the product model:"
            + "version 1.0 files load unchanged"), report);
        assertTrue(report.contains("The Component 'X2' of type 'X' is not present in the product model"), report);
        assertTrue(report.contains("ModelError: ComponentVar 'gone' not found on A1"), report);
    }
}
