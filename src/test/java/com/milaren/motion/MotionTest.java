package com.milaren.motion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milaren.app.StartHelper;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays examples/motion.script on examples/motion.3df through the program's start: move, place with rotation, a
 * rotation step, a position relative to a locked geo unit and collisions between bounding volumes.
 */
class MotionTest {

    private static final double TOLERANCE = 1e-4;

    /**
     * Matches numbers as Double.toString prints them, with an optional sign and exponent (for
     * example "1.0E-5"); group 1 is the number.
     */
    private static final String NUMBER = "(-?[0-9.]+(?:E-?[0-9]+)?)";

    @TempDir
    Path dir;

    /** The numbers after the given names ("X" for "X=...") in turn, on the printed line that has the text. */
    private static double[] values(final String out, final String after, final String... names) {
        // Only the first line that holds the text is read, and it must end with '\n'; otherwise
        // indexOf gives -1 and substring throws.
        final int start = out.indexOf(after);
        assertTrue(start >= 0, "no line with '" + after + "' in\n" + out);
        final String line = out.substring(start + after.length(), out.indexOf('\n', start));
        final double[] result = new double[names.length];
        int from = 0;
        for (int i = 0; i < names.length; i++) {
            // Each search starts where the previous match ended, so repeated names such as X, Y,
            // Z, X, Y, Z are read in turn: position first, then rotation axis.
            final Matcher m = Pattern.compile(names[i] + "=" + NUMBER).matcher(line);
            assertTrue(m.find(from), "no " + names[i] + "= in: " + line);
            result[i] = Double.parseDouble(m.group(1));
            from = m.end();
        }
        return result;
    }

    private static void assertXYZ(final String out, final String after, final double x, final double y,
                                  final double z) {
        final double[] v = values(out, after, "X", "Y", "Z");
        assertEquals(x, v[0], TOLERANCE, after);
        assertEquals(y, v[1], TOLERANCE, after);
        assertEquals(z, v[2], TOLERANCE, after);
    }

    @Test
    void movesPlacesRotatesAndStopsAtCollisions() throws Exception {
        final Path model = StartHelper.copyExample(dir, "motion.3df");
        final Path script = StartHelper.copyExample(dir, "motion.script");
        final String out = StartHelper.run("datafile=" + model, "script=" + script);

        assertXYZ(out, "Box1 moved: ", 2, 0, 1);

        // placed at (4,0,0), turned a quarter about y: the arm (1,0,0) of the box lies at (4,0,-1)
        assertXYZ(out, "Box1 placed: ", 4, 0, 0);
        final double[] placed = values(out, "Box1 placed: ", "X", "Y", "Z", "X", "Y", "Z", "angle");
        // Index 4 is the second Y, the y component of the rotation axis; with angle pi/2 this is a
        // quarter turn about y.
        assertEquals(1, placed[4], TOLERANCE);
        assertEquals(Math.PI / 2, placed[6], TOLERANCE);
        assertXYZ(out, "Box1 arm placed: ", 4, 0, -1);

        // one more quarter turn in place: the arm points along -x
        assertXYZ(out, "Box1 rotated: ", 4, 0, 0);
        final double[] rotated = values(out, "Box1 rotated: ", "X", "Y", "Z", "X", "Y", "Z", "angle");
        // A half turn about y may print as axis -y or as angle -pi; the absolute value of axis y
        // times angle accepts both.
        assertEquals(Math.PI, Math.abs(rotated[4] * rotated[6]), TOLERANCE);
        assertXYZ(out, "Box1 arm rotated: ", 3, 0, 0);

        // on Box1 the place is refused, apart it is done
        assertXYZ(out, "Box2 placed on Box1: ", 0, 0, 0);
        assertXYZ(out, "Box2 placed apart: ", 2.5, 0, 0);

        // seen from Box1 (at x=4, turned half about y), Box2 at x=2.5 lies at +1.5 on its x axis
        assertTrue(out.contains("Box2 relative to [Box1.root]: [Other component: Box1.root, Transform: "), out);
        // Reads the first "Transform: " in the output, which is the relative-position line checked
        // just above.
        assertXYZ(out, "Transform: ", 1.5, 0, 0);

        // moved 2 along x onto Box1 it stops where the boxes touch (x = 3)
        final double[] stopped = values(out, "Box2 moved onto Box1: ", "X", "Y", "Z");
        // Looser than TOLERANCE, so the stop may fall a little short of contact; the next line
        // forbids going past x = 3.
        assertEquals(3, stopped[0], 0.01);
        assertTrue(stopped[0] <= 3.0, "Box2 went into Box1: " + stopped[0]);

        // the Frame's gap is free, its post is not
        assertXYZ(out, "Box2 placed in the gap: ", 0, 0, 0);
        assertXYZ(out, "Box2 placed on a post: ", 0, 0, 0);
    }
}
