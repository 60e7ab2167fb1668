package com.milaren.core.state;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milaren.app.StartHelper;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rule systems from the start: mirrors between variables of two components, a table calculation switched off and on
 * with rulesystemstate, a logic rule system through the array logic stand-in, and a compound control.
 */
class RuleSystemsTest {

    @TempDir
    Path dir;

    @Test
    void rulesDeriveAndRestrictValuesAndFollowRulesystemstate() throws Exception {
        final Path model = StartHelper.copyExample(dir, "rules.3df");
        final Path script = StartHelper.copyExample(dir, "rules.script");
        final String out = StartHelper.run("datafile=" + model, "script=" + script);

        // the mirror chain carries the cabinet's colour into the door and leaves only that colour legal
        assertTrue(out.contains("door color [red], legal [red]"), out);
        assertTrue(out.contains("door color [blue], legal [blue]"), out);
        // The mirror source is printed as component:variable.
        assertTrue(out.contains("mirrorsource: [Cabinet1:color]"), out);
        // the mirror of a world variable
        assertTrue(out.contains("cabinet shade [dark], legal [dark]"), out);
        // A world variable appears with "world" in place of a component.
        assertTrue(out.contains("mirrorsource: [world:theme]"), out);
        // the calculation derives, stops when disabled, and derives again when enabled
        assertTrue(out.contains("steel panel thickness [2]"), out);
        assertTrue(out.contains("type: [CALC]"), out);
        // The thickness stays at 2 after the change to wood, which shows the disabled calculation
        // did not run. Only once it is enabled again does the value become 18.
        assertTrue(out.contains("calc off: wood panel thickness [2]"), out);
        assertTrue(out.contains("calc on: wood panel thickness [18]"), out);
        // the logic stand-in keeps the set value and every domain value legal
        assertTrue(out.contains("board size [2], legal [1, 2, 3]"), out);
        assertTrue(out.contains("type: [LOGIC]"), out);
        // Every value of the domain stays legal, not just the one that was set.
        assertTrue(out.contains("LegalValues: [[1, 2, 3]]"), out);
        // a value set on a compound control goes to the variable whose domain has it
        assertTrue(out.contains("lamp color [blue]"), out);
        // The closing marker must be the last output, so the script was played to its end.
        assertTrue(out.trim().endsWith("*** done ***"), out);
    }
}
