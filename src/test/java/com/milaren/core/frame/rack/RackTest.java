package com.milaren.core.frame.rack;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milaren.app.StartHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Racks through the program's start, on the example rack model examples/rack.3df (3 columns x 3 rows,
 * elements E11 1x1, E12 1x2 and E21 2x1; the rack "Column" has a single column of width colw1). Its behaviours
 * file is named relative to the run base, the folder the tests run in (examples/rack-behaviors.xml, which includes
 * examples/rack-restrictions.xml).
 */
class RackTest {

    @TempDir
    Path dir;

    @Test
    void playsTheRackExample() throws Exception {
        final Path model = StartHelper.copyExample(dir, "rack.3df");
        final Path script = StartHelper.copyExample(dir, "rack.script");
        final String out = StartHelper.run("datafile=" + model, "script=" + script);

        // inserted through the slot roles at their positions
        assertLines(out, "E112 x=[1]", "E112 y=[1]", "E123 x=[2]", "E123 y=[1]", "E214 x=[1]", "E214 y=[3]");
        // action and constraint behaviours
        assertLines(out, "E112 color=[blue]", "E123 color=[grey]", "E214 color=[red]");
        // overlap, no fit and restriction are refused
        assertInOrder(out, "overlap:", "slot5 legal=[NONE]", "slot5 value=[NONE]");
        // E11 still fits at slot7 even though the chosen element does not.
        assertInOrder(out, "does not fit:", "slot7 legal=[E11, NONE]", "slot7 value=[NONE]");
        assertInOrder(out, "restriction:", "slot7 value=[NONE]", "slot7 value=[E11]", "E118 x=[3]", "E118 y=[1]");
        // a move takes the slot role along
        assertInOrder(out, "move:", "E112 legal y=[1, 2]", "E112 x=[1]", "E112 y=[2]", "slot2 y=[1]");
        // a resize moves the element where it fits and covers the cell below
        assertInOrder(out, "resize:", "E112 height=[2]", "E112 x=[1]", "E112 y=[1]", "slot2 y=[2]",
                "slot2 legal=[NONE]");
        // an illegal move is reset, or resolved to the next free cell
        assertInOrder(out, "illegal move:", "E123 legal x=[2]", "E123 x=[2]", "E123 y=[1]");
        assertInOrder(out, "resolved move:", "E118 x=[3]", "E118 y=[3]", "E119 y=[2]", "slot9 y=[1]");
        // the completer named by the rack reruns when its trigger variable changes
        assertInOrder(out, "completer:", "slot9 legal=[E11, NONE]", "slot9 legal=[NONE]");
        // a single-column rack (no X positions) places its elements and offers only what fits
        assertInOrder(out, "single column:", "E1211 y=[1]", "column slot3 legal=[E11, NONE]");
        // a wider column keeps the 1 x 2 element: its geometric width counts the column once, not once per row
        assertInOrder(out, "column width:", "column slot1 value=[E12]", "E1211 geoWidth=[2]");
        assertTrue(out.trim().endsWith("*** done ***"), out);
    }

    /**
     * E21 at (2,1) covers (3,1) and E12 at (1,2) covers (1,3); the example restriction keeps element1x2 out of
     * (3,2)-(3,3). The legal values of every slot tell what fits there; then inserts on covered, restricted and
     * free cells.
     */
    @Test
    void fitOverlapAndRestrictionRules() throws Exception {
        final Path model = StartHelper.copyExample(dir, "rack.3df");
        // Slot n sits at x = (n-1)/3 + 1, y = (n-1)%3 + 1; for example, slot4 is (2,1) and slot8
        // is (3,2).
        final StringBuilder script = new StringBuilder("<script version=\"1.0\">\n  <insert type=\"Rack\"/>\n");
        set(script, "slot4", "E21");
        set(script, "slot2", "E12");
        // Printed after the two inserts, to show what they leave legal in each slot.
        printSlots(script, "A");
        set(script, "slot7", "E11"); // covered by E21
        set(script, "slot3", "E11"); // covered by E12
        set(script, "slot1", "E12"); // would overlap E12
        set(script, "slot8", "E12"); // restricted
        set(script, "slot9", "E11"); // free
        printSlots(script, "B");
        script.append("</script>\n");
        final Path scriptFile = Files.writeString(dir.resolve("rules.script"), script, StandardCharsets.UTF_8);

        final String out = StartHelper.run("datafile=" + model, "script=" + scriptFile);

        // Each line shows the legal values, then the value; an empty slot shows [NONE].
        assertLines(out,
                "A slot1 [E11, NONE] [NONE]", // E12 and E21 would overlap
                "A slot3 [NONE] [NONE]", // covered by E12
                "A slot5 [E11, E12, E21, NONE] [NONE]", // E12 reaches the last row, E21 the last column
                "A slot6 [E11, E21, NONE] [NONE]", // E12 would leave the rack
                "A slot7 [NONE] [NONE]", // covered by E21
                "A slot8 [E11, NONE] [NONE]", // E12 restricted, E21 would leave the rack
                "A slot9 [E11, NONE] [NONE]");
        assertLines(out,
                "B slot7 [NONE] [NONE]",
                "B slot3 [NONE] [NONE]",
                "B slot1 [E11, NONE] [NONE]",
                "B slot8 [E11, NONE] [NONE]",
                "B slot9 [E11, E12, E21, NONE] [E11]",
                "B slot6 [E11, NONE] [NONE]"); // E21 would now overlap E11 at (3,3)
    }

    /**
     * The rack and the slot are selected before every setvalue, because setvalue acts on the
     * current selection.
     */
    private static void set(StringBuilder script, String slot, String type) {
        script.append("  <select type=\"component\" id=\"Rack1\"/>\n")
                .append("  <select type=\"control\" id=\"").append(slot).append("\"/>\n")
                .append("  <setvalue value=\"").append(type).append("\"/>\n");
    }

    private static void printSlots(StringBuilder script, String tag) {
        // 1 to 9 covers every cell of the 3 x 3 rack.
        for (int i = 1; i <= 9; i++) {
            script.append("  <print type=\"control\" holdertype=\"component\" holder=\"Rack1\" id=\"slot").append(i)
                    .append("\" pattern=\"").append(tag).append(" slot").append(i)
                    .append(" [$legalvalues] [$value]\"/>\n");
        }
    }

    private static void assertLines(String out, String... lines) {
        for (String line : lines) {
            // Whole lines are compared, so a line only matches exactly and not as part of a longer
            // one.
            assertTrue(out.lines().anyMatch(line::equals), "missing line '" + line + "' in\n" + out);
        }
    }

    private static void assertInOrder(String out, String... parts) {
        int from = 0;
        for (String part : parts) {
            final int at = out.indexOf(part, from);
            // Each part is searched from the end of the previous match. This checks the order, and
            // one occurrence cannot satisfy two parts.
            assertFalse(at < 0, "missing '" + part + "' after position " + from + " in\n" + out);
            from = at + part.length();
        }
    }
}
