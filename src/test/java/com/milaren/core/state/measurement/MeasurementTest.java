package com.milaren.core.state.measurement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milaren.app.StartHelper;
import com.milaren.core.api.Configuration;
import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;
import com.milaren.script.statement.ScriptStatement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays examples/measurement.script on examples/measurement.3df through the program's start, with one more
 * statement after each print of the static measurement (and after emptyworld) that prints the configuration's
 * measurements with the value MeasurementCalculator gives for them (also after loading a measurement of a
 * component of an unknown type).
 */
class MeasurementTest {

    /** Prints the number of measurements of the configuration, then each one with its value. */
    public static final class PrintMeasurementsStatement implements ScriptStatement {

        /**
         * This takes the tag like the other custom statements, but reads no parameters from it.
         */
        public PrintMeasurementsStatement(final Tag tag) {
        }

        @Override
        public void execute(final ScriptPlayer scriptPlayer) {
            final Configuration configuration = scriptPlayer.getManager().getConfiguration();
            // A new calculator is made on each run, so it works on the configuration as it is at
            // that point in the script.
            final MeasurementCalculator calculator = new MeasurementCalculator(configuration);
            scriptPlayer.firePrintEvent("measurements: " + configuration.getMeasurements().size());
            for (final Measurement each : configuration.getMeasurements()) {
                final MeasurementPointSelection from = each.getFromSelection();
                final MeasurementPointSelection to = each.getToSelection();
                scriptPlayer.firePrintEvent("measurement " + from.getPath().getId() + ":" + from.getPoint().getId()
                        + " -> " + to.getPath().getId() + ":" + to.getPoint().getId() + " in "
                        + each.getPlane().getId() + ": " + calculator.calculateDist(each));
            }
        }

        @Override
        public Tag toXML() {
            return Tag.createTag("custom");
        }
    }

    private static final String PRINT_MEASUREMENTS =
            "<custom customclass=\"" + PrintMeasurementsStatement.class.getName() + "\"/>";

    /**
     * The expected distances such as √5 and √10 are irrational, so they are compared within a
     * tolerance.
     */
    private static final double TOLERANCE = 1e-4;

    @TempDir
    Path dir;

    /** The line that follows the first one starting with the text by {@code offset} lines. */
    private static String line(final List<String> lines, final String start, final int offset) {
        // Only the first matching line counts; an offset of 0 returns the matching line itself.
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith(start)) {
                // A failing assertion gives a readable message instead of an index exception.
                assertTrue(i + offset < lines.size(), "nothing after '" + start + "' in " + lines);
                return lines.get(i + offset);
            }
        }
        throw new AssertionError("no line starting with '" + start + "' in " + lines);
    }

    /** The numbers of the line, in turn. */
    private static double[] numbers(final String line) {
        // Only numbers with a decimal point match, so digits inside labels are skipped. For
        // example, the 3 in "Post3 loaded: " is not read, but 5.0 is. An exponent such as 1.0E-5
        // is kept.
        final Matcher m = Pattern.compile("-?[0-9]+\\.[0-9]+(?:E-?[0-9]+)?").matcher(line);
        return m.results().mapToDouble(r -> Double.parseDouble(r.group())).toArray();
    }

    /** The last number of the line. */
    private static double value(final String line) {
        final double[] all = numbers(line);
        assertTrue(all.length > 0, "no number in: " + line);
        // The value is printed last, after any coordinates on the same line.
        return all[all.length - 1];
    }

    @Test
    void measuresBetweenTwoPostsFollowsAMoveAndIsSavedAndLoaded() throws Exception {
        final Path model = StartHelper.copyExample(dir, "measurement.3df");
        final Path script = StartHelper.copyExample(dir, "measurement.script");
        StartHelper.copyExample(dir, "measurement-unknown.xml");
        final String unknown = "<loadconfig name=\"measurement-unknown.xml\"/>";
        // The print goes after every emptyworld and after loading the unknown file.
        String text = Files.readString(script).replace("<emptyworld/>", "<emptyworld/>" + PRINT_MEASUREMENTS)
                .replace(unknown, unknown + PRINT_MEASUREMENTS);
        for (final String label : new String[] {"gap placed", "gap moved", "gap loaded"}) {
            final String print = "pattern=\"" + label + ": [$value]\"/>";
            // A changed label in the example script fails here, instead of quietly leaving out the
            // measurement print.
            assertTrue(text.contains(print), label);
            text = text.replace(print, print + PRINT_MEASUREMENTS);
        }
        Files.writeString(script, text);
        final String out = StartHelper.run("datafile=" + model, "script=" + script);
        final List<String> lines = Arrays.asList(out.split("\\R"));
        final String predefined = "measurement left:top -> right:top in front: ";

        // the left top at (1,1,0); the right post at x=4 laid down by a quarter turn about z: its top at (3,0,0)
        assertEquals(Math.sqrt(5), value(line(lines, "gap placed: ", 0)), TOLERANCE);
        // The line right after each labelled print comes from the inserted statement: first the
        // count, then each measurement.
        assertEquals("measurements: 1", line(lines, "gap placed: ", 1));
        assertTrue(line(lines, "gap placed: ", 2).startsWith(predefined), out);
        // In the front plane only the x difference counts: 3 - 1 = 2.
        assertEquals(2.0, value(line(lines, "gap placed: ", 2)), TOLERANCE);

        // the right post moved by (1,2,0): its top at (4,2,0), 3 along x
        assertEquals(Math.sqrt(10), value(line(lines, "gap moved: ", 0)), TOLERANCE);
        assertEquals(3.0, value(line(lines, "gap moved: ", 2)), TOLERANCE);

        // saveconfig writes the predefined measurement
        final String saved = Files.readString(dir.resolve("measurement_saved.xml"));
        assertTrue(saved.contains("<from component=\"Pair1\" path=\"left\" point=\"top\"/>"), saved);
        assertTrue(saved.contains("<to component=\"Pair1\" path=\"right\" point=\"top\"/>"), saved);
        assertTrue(saved.contains("<plane id=\"front\" offset=\"1.5\" orientation=\"horizontal\"/>"), saved);

        // emptyworld removes it; loadconfig brings back the moved post and the measurements
        assertTrue(lines.contains("measurements: 0"), out);
        final double[] post = numbers(line(lines, "Post3 loaded: ", 0));
        assertEquals(3, post.length, out);
        // The post at x = 4 moved by (1,2,0), so its position is (5,2,…).
        assertEquals(5.0, post[0], TOLERANCE);
        assertEquals(2.0, post[1], TOLERANCE);
        assertEquals(Math.sqrt(10), value(line(lines, "gap loaded: ", 0)), TOLERANCE);
        assertEquals("measurements: 1", line(lines, "gap loaded: ", 1));
        assertTrue(line(lines, "gap loaded: ", 2).startsWith(predefined), out);
        assertEquals(3.0, value(line(lines, "gap loaded: ", 2)), TOLERANCE);
        // Loading the saved file and saving it again must give identical text.
        assertEquals(saved, Files.readString(dir.resolve("measurement_resaved.xml")));

        // a measurement of a component that did not load (unknown type) is dropped, the load goes on
        assertEquals("measurements: 0", lines.get(lines.size() - 2), out);
    }
}
