package com.milaren.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milaren.app.AppRuntimeEnvironment;
import com.milaren.app.Main;
import com.milaren.app.StartHelper;
import com.milaren.core.ComponentState;
import com.milaren.core.Manager;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Component;
import com.milaren.core.api.Configuration;
import com.milaren.core.api.Role;
import com.milaren.core.api.StateControl;
import com.milaren.core.state.StateElement;

import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A session done on the core and recorded with the ScriptRecorder's own calls replays with the start to the same
 * configuration (examples/recorder.3df: parent A with roles child and side of type B, a Box to move and rotate).
 */
class ScriptRecorderTest {

    @TempDir
    Path dir;

    @Test
    void aRecordedSessionReplaysToTheSameConfiguration() throws Exception {
        final Path model = StartHelper.copyExample(dir, "recorder.3df");
        final Path script = dir.resolve("session.script");
        final AppRuntimeEnvironment env = Main.environment("datafile=" + model);
        final Manager manager = Main.start(env);
        final Configuration config = manager.getConfiguration();
        final ScriptRecorder recorder = new ScriptRecorder();
        // Recording starts before the first action; each write call below follows the core call it
        // mirrors, and a replay only matches if every change is written.
        recorder.start(script.toUri().toURL());

        // a parent removed by emptying the world: the next parent takes its id and is selected anew
        final ComponentState removed = (ComponentState) config.getStateHolder(config.insertComponent("A"));
        recorder.writeInsert("A");
        final StateControl removedRole = control(removed, "child");
        removedRole.setValue("B");
        // The value is read back after setValue, so the script records what the control holds.
        recorder.writeSetvalue(removed, (StateElement) removedRole, removedRole.getValue());
        manager.reset();
        recorder.writeEmptyWorld();

        // a parent with a child in its role, the child's value set after selecting it by role path
        final ComponentState parent = (ComponentState) config.getStateHolder(config.insertComponent("A"));
        recorder.writeInsert("A");
        final StateControl childRole = control(parent, "child");
        childRole.setValue("B");
        recorder.writeSetvalue(parent, (StateElement) childRole, childRole.getValue());
        final ComponentState child = (ComponentState) parent.navigateRolePath("child");
        final StateControl size = control(child, "size");
        size.setValue("large");
        recorder.writeSetvalue(child, (StateElement) size, size.getValue());

        // the child copied and pasted into the role child of a second parent, replacing the child it got on insert
        // (a component paste would fill its empty role side instead)
        manager.getClipboard().copy(child);
        // writeCopy takes no argument; the script copies whatever the replay has selected at that
        // point.
        recorder.writeCopy();
        final BaseComponent other = config.getStateHolder(config.insertComponent("A"));
        recorder.writeInsert("A");
        final StateControl role = control(other, "child");
        manager.getClipboard().paste((Role) role);
        recorder.writePaste((StateElement) role);

        // a box moved and turned one step
        final ComponentState box = (ComponentState) config.getStateHolder(config.insertComponent("Box"));
        recorder.writeInsert("Box");
        box.getMover().move(new float[] {1, 0, 2});
        recorder.writeMove(box, new float[] {1, 0, 2});
        box.getMover().turn(1);
        recorder.writeRotate(box, 1);

        // a world value
        final StateControl region = control(config.getStateHolder("world"), "region");
        region.setValue("south");
        recorder.writeSetvalue("world", (StateElement) region, region.getValue());

        // stop returns the script text; the prints are added after the recorded statements so that
        // they run last.
        final String recorded = recorder.stop();
        // Built from the live configuration before cleanUp, so the ids printed are those the
        // replay must reproduce.
        final String prints = prints(config);
        final String live = play(env, manager, prints, script.toUri().toURL());
        manager.cleanUp();

        // The same print statements go into both runs, so the two outputs can be compared in full;
        // recorded is the failure message.
        Files.writeString(script, recorded.replace("</script>", prints + "</script>"), StandardCharsets.UTF_8);
        final String replayed = StartHelper.run("datafile=" + model, "script=" + script);

        assertTrue(live.contains("value: [south]"), live);
        assertTrue(live.contains("Name: [Child no. 5]"), live);
        // No child keeps the value small: the removed parent went with the reset, and the second
        // parent's first child was replaced by the pasted copy.
        assertFalse(live.contains("value: [small]"), live);
        // The role side stays empty because the paste went into the role child.
        assertFalse(live.contains("Role: [side]"), live);
        assertTrue(live.contains("world_position: [X=1.0 Y=0.0 Z=2.0]"), live);
        assertEquals(live, replayed, recorded);
    }

    private static StateControl control(final BaseComponent holder, final String id) {
        return holder.getStateVector().getControl(id);
    }

    /** Print statements for the world's value and every component's place in the structure, values and geometry. */
    private static String prints(final Configuration config) {
        // The world's value comes first, then one block per component in getAllComponents order.
        final StringBuilder prints = new StringBuilder(
                "<print type=\"variable\" id=\"region\" holder=\"world\" holdertype=\"world\" param=\"value\"/>\n");
        for (final Component c : config.getAllComponents()) {
            final String id = c.getID();
            final String type = c.getTypeID();
            prints.append("<print type=\"component\" id=\"").append(id).append("\" param=\"Name,Parent,Role\"/>\n");
            // Only B has the variable size, and only Box has a geo unit "<id>.root"; printing them
            // for other types would not match the model.
            if (type.equals("B")) {
                prints.append("<print type=\"variable\" id=\"size\" holder=\"").append(id)
                        .append("\" holdertype=\"component\" param=\"value\"/>\n");
            }
            if (type.equals("Box")) {
                prints.append("<print type=\"geounit\" id=\"").append(id)
                        .append(".root\" param=\"world_position,world_orientation\"/>\n");
            }
        }
        return prints.toString();
    }

    /** Plays the print statements on the live session and returns their output. */
    private static String play(final AppRuntimeEnvironment env, final Manager manager, final String prints,
            final URL base) {
        final ScriptPlayer player = new ScriptPlayer(env, null, null);
        player.setManager(manager);
        player.loadScript(new StringReader("<script version=\"1.0\">" + prints + "</script>"), base, base);
        // Runs every statement and collects their output as getScriptOutput returns it.
        player.executeAll();
        return player.getScriptOutput();
    }
}
