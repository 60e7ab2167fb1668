/*
 * Runs the program's start end to end on the example model: once playing the demo script and
 * checking the printed results, once on broken inputs checking that the start returns error code 2
 * instead of failing or throwing.
 */
package com.milaren.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @TempDir
    Path dir;

    @Test
    void playsTheDemoScriptOnTheExampleModel() throws Exception {
        final Path model = StartHelper.copyExample(dir, "model.3df");
        final Path script = StartHelper.copyExample(dir, "demo.script");
        // This helper fails the test unless the start returns 0, and returns everything the run
        // printed.
        final String out = StartHelper.run("datafile=" + model, "script=" + script);
        assertTrue(out.startsWith("*** script loaded ***"), out);
        assertTrue(out.contains("Parent: [A1]"), out);
        assertTrue(out.contains("Status: [Connected]"), out);
        assertTrue(out.contains("SUCCES - Parameter 'Parent' had value 'A1' as expected"), out);
        assertTrue(out.contains("SUCCES - Parameter 'Child' had value 'B2' as expected"), out);
        assertFalse(out.contains("FAILED"), out);
        assertTrue(out.trim().endsWith("*** done ***"), out);
    }

    /**
     * The 60-second limit covers all four runs together.
     */
    @Test
    @Timeout(60)
    void aMissingOrUnreadableDatafileOrAMissingScriptEndsWithAnErrorCode() throws Exception {
        assertEquals(2, Main.run(new String[] {dir.resolve("nosuch.3df").toString()}));
        // The tags are never closed, so this file is not well-formed XML.
        final Path broken = Files.writeString(dir.resolve("broken.3df"), "<Config3df><model>");
        assertEquals(2, Main.run(new String[] {broken.toString()}));
        // This is well-formed XML, but its root is a script, not a model.
        final Path other = Files.writeString(dir.resolve("other.3df"), "<script version=\"1.0\"/>");
        assertEquals(2, Main.run(new String[] {other.toString()}));
        final Path model = StartHelper.copyExample(dir, "model.3df");
        // The model here is the one the first test plays successfully, so the 2 comes from the
        // missing script.
        assertEquals(2, Main.run(new String[] {model.toString(), "script=" + dir.resolve("nosuch.script")}));
    }
}
