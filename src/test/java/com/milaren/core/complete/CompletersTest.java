package com.milaren.core.complete;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milaren.app.StartHelper;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The built-in completers from the start: worldempty, verifystatus, compound, checkcalcvalid, externalcalcvalid and
 * frame, each on a configuration that passes and one that does not, and an id the model does not declare.
 */
class CompletersTest {

    @TempDir
    Path dir;

    @Test
    void builtInCompletersReportOnTheConfiguration() throws Exception {
        final Path model = StartHelper.copyExample(dir, "completers.3df");
        final Path script = StartHelper.copyExample(dir, "completers.script");
        final String out = StartHelper.run("datafile=" + model, "script=" + script);

        // verifystatus text for the unset colour. It is reused below, where the compound runs the
        // status check.
        final String unset = "The variable color on stateholder Box1 has not been set by the user. Current status is init\n"
                + "The component Box1 has 1 variable(s) which have not been set by the user\n";
        // Each completer result is followed by an empty line, hence the "\n\n".
        assertTrue(out.contains("worldempty on an empty world\nOk\n\n"), out);
        assertTrue(out.contains("worldempty with Box1\nWorld is not empty\n\n"), out);
        assertTrue(out.contains("verifystatus with Box1 color unset\n" + unset + "\n"), out);
        assertTrue(out.contains("verifystatus with Box1 color set\nOk\n\n"), out);
        // compound: the children in the order of its table (status, then empty), then its own Ok when all pass
        assertTrue(out.contains("(status, empty, its own Ok)\nOk\nOk\nOk\n\n"), out);
        // The failing compound prints the status message before "World is not empty", following
        // its order table.
        assertTrue(out.contains("as its order table says)\n" + unset + "World is not empty\n\n"), out);

        // The first expected message carries a "MSG '1': " prefix; the second does not. Both must
        // appear, in this order.
        final String calcs = "MSG '1': The external calculation (on componentPump2) has not been run with the new input"
                + " parameters. Please press the button for external calculation.\n\n";
        final String hex = "The external calculation (on HEXP-7) has not been run with the new input parameters."
                + " Please press the button for external calculation.\n\n";
        assertTrue(out.contains("calculation not run\n" + calcs + hex), out);
        // After the calculation has run, both completers report Ok.
        assertTrue(out.contains("calculation run\nOk\n\nOk\n\n"), out);
        assertTrue(out.contains("input changed\n" + calcs + hex), out);
        // On a Special_HEX pump, the changed input gives Ok.
        assertTrue(out.contains("input changed on a Special_HEX pump\nOk\n\n"), out);

        // frame: the tube controller sets the length again from where the End sits (2 m, in mm)
        assertTrue(out.contains("length set by the user=[5.0]\nOk\n\nlength after frame=[2000.0]\n"), out);

        // an unknown id is logged; its result is empty and the script goes on
        assertTrue(out.contains("a completer the model does not declare\n\nend\n"), out);
    }
}
