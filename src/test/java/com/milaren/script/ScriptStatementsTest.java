package com.milaren.script;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milaren.app.StartHelper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The script statements from the start on examples/model.3df: building a configuration (insert, select, setvalue,
 * delete, print, assert) and the other statements (insertall, shiftvalue, setcurrent, scriptoutput, breakpoint,
 * custom, emptyworld, load3df).
 */
class ScriptStatementsTest {

    @TempDir
    Path dir;

    @Test
    void aScriptBuildsAConfigurationAndReportsIt() throws Exception {
        final Path model = StartHelper.copyExample(dir, "model.3df");
        final Path script = StartHelper.copyExample(dir, "statements.script");
        final String out = StartHelper.run("datafile=" + model, "script=" + script);

        // setting the role of the second parent creates B5 and connects it plug to plug by the plug type "side"
        assertTrue(out.contains("Role: [side]"), out);
        assertTrue(out.contains("Parent: [A3]"), out);
        assertTrue(out.contains("Masterplug: [sideplug]"), out);
        assertTrue(out.contains("Slaveplug: [sidemount]"), out);
        assertTrue(out.contains("Status: [Connected]"), out);
        assertTrue(out.contains("Slaveplug: [mountplug]"), out);
        assertTrue(out.contains("compvalue: [B5]"), out);
        // the variable of the child found by its role path: a legal value is set, an illegal one is refused
        assertTrue(out.contains("legalvalues: [small, medium, large]"), out);
        assertTrue(out.contains("valuestatus: [init]"), out);
        assertTrue(out.contains("valuestatus: [user]"), out);
        assertTrue(out.contains("value: [medium]"), out);
        assertFalse(out.contains("huge"), out);
        assertTrue(out.contains("isdiscrete: [true]"), out);
        assertTrue(out.contains("[B5] of [A3] is [Child no. 5]"), out);
        // the world's variable, and asserts that succeed and one that fails
        assertTrue(out.contains("SUCCES - Parameter 'value' had value 'north' as expected"), out);
        assertTrue(out.contains("SUCCES - Parameter 'Parent' had value 'A1' as expected"), out);
        assertTrue(out.contains("SUCCES - Parameter 'Role' had value 'child' as expected"), out);
        assertTrue(out.contains("SUCCES - [B5] is [Connected]"), out);
        assertTrue(out.contains("FAILED - Parameter 'Parent' had value '[A3]'. Expected value was 'A1'"), out);
        // deleting the child empties the role; deleting A3 takes B4 with it, so the last B is B2
        assertTrue(out.contains("value: [NONE]"), out);
        assertTrue(out.contains("value: [large]"), out);
        // the role path ancestor[A] leads from B2 to its parent A1
        assertTrue(out.contains("side of A1: [B]"), out);
        // the setvalue with nothing selected, and the assert and the print on the deleted B5, are skipped
        assertTrue(out.contains("the script goes on"), out);
        assertTrue(out.trim().endsWith("*** done ***"), out);
    }

    @Test
    void theOtherStatementsShiftStoreEmptyAndLoad() throws Exception {
        final Path model = StartHelper.copyExample(dir, "model.3df");
        StartHelper.copyExample(dir, "extra.3df");
        final Path script = StartHelper.copyExample(dir, "more-statements.script");
        final String out = StartHelper.run("datafile=" + model, "script=" + script);

        assertTrue(out.contains("Succesfully inserted A"), out);
        assertTrue(out.contains("Succesfully inserted B"), out);
        // the shift control moves the size up to its last value and down again; the custom statement keeps it
        assertTrue(out.contains("SUCCES - Parameter 'value' had value 'large' as expected"), out);
        assertTrue(out.contains("[B3] was shifted to medium"), out);
        // select type="current" selects A1 again after B3: its side role gets a new B
        assertTrue(out.contains("Child: [B4]"), out);
        // executeAll goes on after the breakpoint
        assertTrue(out.contains("after the breakpoint"), out);
        // contentonly empties the components and keeps the world's value; fullconfig and vbis reset it
        assertTrue(out.contains("Name: [Child no. 1]"), out);
        assertInOrder(out, "value: [south]", "value: [north]", "value: [south]", "value: [north]");
        // the type of the second model file and a type of the first are inserted after load3df
        assertTrue(out.contains("Name: [Extra no. 1]"), out);
        assertTrue(out.contains("Name: [Parent no. 2]"), out);
        // a hybrid plug is plugged to a male plug and into a female plug
        assertInOrder(out, "Masterplug: [hybrid]", "Slaveplug: [male]", "Masterplug: [female]", "Slaveplug: [hybrid]");
        assertTrue(out.trim().endsWith("*** done ***"), out);

        final String saved = Files.readString(dir.resolve("more-statements.out"), StandardCharsets.UTF_8);
        assertTrue(saved.contains("[B3] was shifted to medium"), saved);
        assertFalse(saved.contains("after the breakpoint"), saved);
    }

    private static void assertInOrder(final String out, final String... lines) {
        int from = 0;
        for (final String line : lines) {
            final int at = out.indexOf(line, from);
            assertTrue(at >= 0, "'" + line + "' not found in order in:\n" + out);
            from = at + line.length();
        }
    }
}
