/*
 * Runs the program once on the example model and script, with a custom statement added at the
 * script's end, and keeps the console output in a static field. The script writes CSV files into
 * the temporary folder. The tests then check those files and the reports in the captured output,
 * so both tests depend on the @BeforeAll run finishing first.
 */
package com.milaren.exporter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milaren.app.StartHelper;
import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;
import com.milaren.script.statement.ScriptStatement;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays examples/exporters.script on examples/exporters.3df through the program's start, with one more statement
 * that prints what ConfigAPI.runExporter returns.
 */
class ExporterTest {

    /** Prints the output of ConfigAPI.runExporter for the exporter of attribute {@code name}. */
    public static final class ApiExportStatement implements ScriptStatement {
        /**
         * Read from the tag's name attribute; getParameter gives null when the attribute is
         * absent.
         */
        private final String name;

        /**
         * Built from the custom tag that the script names through its customclass attribute, so
         * name here is partlist.
         */
        public ApiExportStatement(final Tag tag) {
            name = tag.getParameter("name");
        }

        @Override
        public void execute(final ScriptPlayer scriptPlayer) {
            // Routes the exporter's returned text through the player's print event, so it ends up
            // in the output that the run returns.
            scriptPlayer.firePrintEvent(scriptPlayer.getManager().getConfigAPI().runExporter(name));
        }

        @Override
        public Tag toXML() {
            return Tag.createTag("custom");
        }
    }

    @TempDir
    static Path dir;

    static String out;

    @BeforeAll
    static void playExportersScript() throws Exception {
        final Path model = StartHelper.copyExample(dir, "exporters.3df");
        final Path script = StartHelper.copyExample(dir, "exporters.script");
        // Puts the statement just before the closing script tag, so it runs after every other
        // statement and exports the final configuration.
        final String text = Files.readString(script).replace("</script>",
                "<custom customclass=\"" + ApiExportStatement.class.getName() + "\" name=\"partlist\"/></script>");
        Files.writeString(script, text);
        out = StartHelper.run("datafile=" + model, "script=" + script);
    }

    private static boolean hasLine(final String text, final String regex) {
        // (?m) lets ^ and $ match at each line break, so the regex must cover a whole line:
        // "A7;Parent no. 7;10" matches, while a line with extra text after the 10 does not.
        return Pattern.compile("(?m)^" + regex + "$").matcher(text).find();
    }

    @Test
    void exportHoldsTheValuesOfBothComponents() throws Exception {
        final String file = Files.readString(dir.resolve("partlist.csv"), StandardCharsets.UTF_8);
        assertTrue(file.startsWith("id;name;weight\n"), file);
        assertTrue(hasLine(file, "A\\d+;Parent no\\. \\d+;10"), file);
        assertTrue(hasLine(file, "B\\d+;Child no\\. \\d+;unknown"), file);

        final String weighed = Files.readString(dir.resolve("partlist-weighed.csv"), StandardCharsets.UTF_8);
        assertTrue(hasLine(weighed, "A\\d+;Parent no\\. \\d+;10"), weighed);
        assertTrue(hasLine(weighed, "B\\d+;Child no\\. \\d+;2"), weighed);

        // ConfigAPI.runExporter returns the same export of the final configuration
        assertTrue(out.contains(weighed.trim()), out);
    }

    @Test
    void completersReportWhatTheDteComputed() {
        // Drops the marker lines and splits on a blank line (two line breaks in a row), leaving
        // one block per report in script order.
        final String[] reports = out.replace("*** script loaded ***", "").replace("*** done ***", "")
                .trim().split("\\R\\R");
        // checksize, checkweights; after one child became large and weighs 2; after the other weighs 1
        assertTrue(reports.length >= 5, out);
        assertTrue(reports[0].equals("Ok"), out);
        assertTrue(reports[1].equals("A weight in the table 'weights' is not a number"), out);
        assertTrue(reports[2].matches("Component B\\d+ is too large"), out);
        assertTrue(reports[3].equals("A weight in the table 'weights' is not a number"), out);
        assertTrue(reports[4].equals("Ok"), out);
    }
}
