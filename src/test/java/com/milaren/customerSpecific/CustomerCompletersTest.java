package com.milaren.customerSpecific;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milaren.app.StartHelper;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Completers that a model loads by class name (customclass), from the start on examples/customer-completers.3df:
 * the customerSpecific ones (gis, danfoss), the renviLio ones and the built-ins that have no type name.
 */
class CustomerCompletersTest {

    @TempDir
    Path dir;

    @Test
    void customerSpecificCompletersCheckAndFixTheConfiguration() throws Exception {
        final String out = run("customer-completers.script");

        // The texts are matched exactly, newlines included. Each message block ends with an empty
        // line, so a change in spacing fails the test.
        assertTrue(out.contains("scheme with one feeder bay\n"
                + "Found 1 components with TOA Feederbay - expected at least 2\n\n"
                + "scheme with two feeder bays\nOk\n\n"), out);
        assertTrue(out.contains("busbar ends without a last bay on the right\n"
                + "No bayholder with last_bay=true found to the right of Bay\n\n"
                + "busbar ends with a last bay on the right\nOk\n\n"), out);
        assertTrue(out.contains("busbar without earthing switch and voltage transformer\n"
                + "Found incorrect number (0) of earthing switches\n"
                + "Found incorrect number (0) of voltage transformers\n\n"
                + "busbar with one of each\nOk\n\n"), out);
        // bay names: unset and duplicate names are reported, do makes them unique, then the check passes
        assertTrue(out.contains("bay names\n"
                + "Name for component Feeder2 is the default value (Bay). The value must be set by the user\n"
                + "Name for component Feeder7 is the default value (Bay). The value must be set by the user\n"
                + "Duplicate bay names found. 2 bays have the name \"Bay\". The bays are [Feeder2, Feeder7]\n\n"
                + "Changed the name of Feeder2 from Bay to Bay-1\n"
                + "Changed the name of Feeder7 from Bay to Bay-2\n\n"
                + "Ok\n\n"
                + "Feeder2 name=[Bay-1]\nFeeder7 name=[Bay-2]\n"), out);
        assertTrue(out.contains("configuration name\n"
                + "The name of the configuration is the default value, Unnamed, it must be set by the user\n\n"
                + "Ok\n\n"), out);
        // danfoss (declared with the old defacto. prefix): sets the validater and toggles the check button
        assertTrue(out.contains("make valid\nOk\n\nValve11 validater=[TRUE]\nValve11 check=[-1]\nOk\n\n"
                + "Valve11 check=[0]\n"
                + "Unsuccessful in setting the value of Validater_toplevel_gui to TRUE on LockedValveV-2,"
                + " the value is not legal\n"), out);
        // an empty bay before a bay is reported with the name of the bay to its right
        assertTrue(out.contains("busbar ends with an empty bay before a bay\n"
                + "Found a non-empty bay after an empty bay (to the right of Bay)\n"), out);
    }

    @Test
    void renviLioCompletersSetUpTheRacks() throws Exception {
        final String out = run("customer-renvilio.script");

        assertTrue(out.contains("test completer\nOk\n"), out);
        // constraint set 4: a 1x2 next to a 1x1 turns blue; set 2: yellow (order 1), then blue (order 2)
        assertTrue(out.contains("set 4: E112 color=[grey]\nset 4: E123 color=[blue]\n"), out);
        // Order 2 runs after order 1, so the final colour is blue, not yellow.
        assertTrue(out.contains("set 2: E114 color=[blue]\n"), out);
        // the case the shelf's variant selects: its elements, positions and colours from the CSV files
        assertTrue(out.contains("variant narrow\nslot1=[E11]\nslot3=[E12]\nslot2=[NONE]\n"
                + "E116 color=[red]\nE127 color=[blue]\n"), out);
        // the wide case replaces them, and its behaviours file keeps element 1x1 out of row 1
        assertTrue(out.contains("variant wide\nslot1=[NONE]\nslot3=[NONE]\nslot2=[E21]\nE218 color=[yellow]\n"
                + "slot1 legal=[E21, NONE]\n"), out);
        // the user's optional element 1x1 in slot1 gives way to the case's red one and moves to slot2
        assertTrue(out.contains("optional element in the case's place\nslot1=[E11]\nslot2=[E11]\nslot3=[E12]\n"
                + "E1111 color=[red]\nE1212 color=[blue]\n"), out);
    }

    @Test
    void builtInCompletersByClassName() throws Exception {
        final String out = run("customer-builtins.script");

        // Before runcalcs the completer reports the external calculation that has not run.
        assertTrue(out.contains("calculation not run\nMSG '1': The external calculation (on componentPump1)"), out);
        assertTrue(out.contains("calculation run by runcalcs\nOk\n"), out);
        // the behaviour chosen by testFrameworkBehavior applies to the element inserted after the completer ran
        assertTrue(out.contains("E113 height=[1]\nE114 height=[2]\n"), out);
    }

    private String run(final String script) throws Exception {
        final Path model = StartHelper.copyExample(dir, "customer-completers.3df");
        final Path copy = StartHelper.copyExample(dir, script);
        // calcdir points external calculation files at the test's temp folder.
        return StartHelper.run("datafile=" + model, "script=" + copy, "calcdir=" + dir);
    }
}
