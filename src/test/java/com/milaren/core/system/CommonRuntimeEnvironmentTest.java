/*
 * Checks two parts of CommonRuntimeEnvironment: how command-line tokens become properties, and how
 * getURL turns local-path, tmp: and plain paths into file URLs, or null when they cannot be
 * resolved.
 */
package com.milaren.core.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class CommonRuntimeEnvironmentTest {

    /**
     * An empty anonymous subclass gives an instance for calling getURL.
     */
    private final CommonRuntimeEnvironment env = new CommonRuntimeEnvironment() {
    };

    @Test
    void argumentsAreNameValuePairsAndABareTokenIsTheDatafile() {
        // The token without '=' is stored under datafile; the size check shows no other keys are
        // added.
        final Properties props = CommonRuntimeEnvironment.readArguments(
                new String[] {"model.3df", "script=demo.script", "test_enable_java6_order=true"});
        assertEquals("model.3df", props.getProperty("datafile"));
        assertEquals("demo.script", props.getProperty("script"));
        assertEquals("true", props.getProperty("test_enable_java6_order"));
        assertEquals(3, props.size());
    }

    @Test
    void pathsResolveToFilesOrNull() throws Exception {
        final File abs = new File(System.getProperty("java.io.tmpdir"), "milaren-x.txt").getAbsoluteFile();
        assertEquals(abs.toURI().toURL(), env.getURL(RuntimeEnvironment.PREFIX_LOCAL_PATH + abs.getPath()));
        assertNull(env.getURL(RuntimeEnvironment.PREFIX_LOCAL_PATH + "relative/x.txt"));
        // The tmp:/ prefix resolves against the java.io.tmpdir folder.
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "a.txt").toURI().toURL(),
                env.getURL("tmp:/a.txt"));
        // The nanoTime suffix makes a file name that does not exist, so the result is null.
        assertNull(env.getURL("no/such/file-" + System.nanoTime() + ".3df"));
    }
}
