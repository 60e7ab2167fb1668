/*
 * Drives the core in-process, as a host program would. One test keeps the running Manager and
 * works through ConfigAPI and the facade view of the same configuration. The other passes a custom
 * field at the start and has a script print it as a world variable.
 */
package com.milaren.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milaren.app.Main;
import com.milaren.app.StartHelper;
import com.milaren.core.Manager;
import com.milaren.core.facade.FacadeComponent;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostApiTest {

    @TempDir
    Path dir;

    @Test
    void aHostDrivesTheRunningCoreThroughConfigAPIAndTheFacade() throws Exception {
        final Path model = StartHelper.copyExample(dir, "model.3df");
        // Unlike the helper's run, this keeps the Manager so the test can call it directly;
        // cleanUp in the finally releases it even when an assertion fails.
        final Manager manager = Main.start(Main.environment("datafile=" + model));
        try {
            final ConfigAPI api = manager.getConfigAPI();
            // The returned id is the handle for every later call on this component.
            final String parent = api.insertComponent("A");
            // Setting the role to the type B creates the child, so its id is found through the
            // role, and the value id of the role is then B.
            api.setValue(parent, "child", "B");
            final String child = api.getComponentFromRole(parent, "child");
            assertEquals("B", api.getValueID(parent, "child"));
            assertEquals(parent, api.getParent(child));
            assertTrue(api.getAllRoles(parent).contains("child"));

            // The facade must report the same parent and role as the API.
            final FacadeComponent view = manager.getFacadeConfiguration().getComponent(child);
            assertEquals(parent, view.getParentID());
            assertEquals("child", view.getRole());

            // Disconnecting returns true, and afterwards the child has no parent.
            assertTrue(api.disconnectComponents(parent, child));
            assertEquals(null, api.getParent(child));
        } finally {
            manager.cleanUp();
        }
    }

    @Test
    void aCustomFieldGivenAtTheStartIsAWorldVariable() throws Exception {
        final Path model = StartHelper.copyExample(dir, "model.3df");
        final Path script = Files.writeString(dir.resolve("custom.script"), "<script>"
                + "<print type=\"variable\" holdertype=\"world\" holder=\"world\" id=\"project\" param=\"value\"/>"
                + "</script>");
        // The pair (project,demo) becomes the world variable project with value demo, which the
        // script prints.
        final String out = StartHelper.run("datafile=" + model, "script=" + script, "customfields=(project,demo)");
        assertTrue(out.contains("value: [demo]"), out);
    }
}
