package com.milaren.core.subsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milaren.app.StartHelper;

import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * Subsystems from the start: masters exchanging with their slaves inline, the saved scene holding each slave's
 * components, and after loading, the automatic master's background job against the manual master that waits.
 */
class SubSystemTest {

    @TempDir
    Path dir;

    @Test
    void mastersExchangeWithTheirSlavesAndTheSavedSceneKeepsTheSlaves() throws Exception {
        final Path model = StartHelper.copyExample(dir, "subsystems.3df");
        final Path script = StartHelper.copyExample(dir, "subsystems.script");
        final String out = StartHelper.run("datafile=" + model, "script=" + script);

        // inline: the exchange runs at once for both update modes and brings the slave's load to the master
        assertTrue(out.contains("automatic master: jobstatus [ready]"), out);
        assertTrue(out.contains("automatic master: load from the slave [high]"), out);
        assertTrue(out.contains("manual master: jobstatus [ready]"), out);
        assertTrue(out.contains("manual master: load from the slave [high]"), out);
        // loaded (unloaded subsystems): the manual master stays dirty, the automatic one is updated in the background
        assertTrue(out.contains("manual master after a change: jobstatus [pending]"), out);
        assertTrue(out.contains("automatic master after a change: jobstatus [ready]"), out);
        assertTrue(out.contains("manual master still: jobstatus [pending]"), out);
        assertTrue(out.trim().endsWith("*** done ***"), out);

        // the saved subsystems hold the slaves' components with the values the exchange gave them
        final Document saved = read(dir.resolve("subsystems_saved.xml"));
        // Lineup2's subsystem is rooted at its slave component Section4.
        assertEquals("Section4", value(saved, "//subsystem[@subsystemownerid='Lineup2']/@subsystemrootid"));
        assertEquals("Cell5", value(saved, "//subsystem[@subsystemownerid='Lineup2']/component[@id='Section4']/state/cv[@id='cell']/@objectid"));
        // XPath turns a whole count into text without a decimal part, so 1 becomes "1".
        assertEquals("1", value(saved, "count(//subsystem[@subsystemownerid='Lineup2']/component[@id='Cell5'])"));
        assertEquals("400V", slaveVar(saved, "Lineup2", "Section4", "voltage"));
        assertEquals("red", slaveVar(saved, "Lineup2", "Section4", "color"));
        assertEquals("690V", slaveVar(saved, "ManualLineup3", "Section6", "voltage"));
        assertEquals("grey", slaveVar(saved, "ManualLineup3", "Section6", "color"));
        // The slaves' components appear only inside their subsystem, never directly under
        // savedscene.
        assertEquals("0", value(saved, "count(/savedscene/component[@id='Section4' or @id='Cell5'])"));

        // after the change on the loaded configuration only the automatic master's slave was updated
        final Document updated = read(dir.resolve("subsystems_updated.xml"));
        // The automatic master's slave changed from 400V to 230V, while the manual one still holds
        // 690V.
        assertEquals("230V", slaveVar(updated, "Lineup2", "Section4", "voltage"));
        assertEquals("690V", slaveVar(updated, "ManualLineup3", "Section6", "voltage"));
    }

    private static Document read(final Path file) throws Exception {
        // The factory is not namespace aware by default, which is why the unprefixed paths below
        // match the element names.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile());
    }

    private static String value(final Document doc, final String xpath) throws Exception {
        // A path that matches nothing gives "", so a missing node fails the equality with a
        // visible value.
        return XPathFactory.newInstance().newXPath().evaluate(xpath, doc);
    }

    private static String slaveVar(final Document doc, final String owner, final String component, final String var)
            throws Exception {
        // The names are put inside single quotes unescaped, so they must not contain an
        // apostrophe.
        return value(doc, "//subsystem[@subsystemownerid='" + owner + "']/component[@id='" + component
                + "']/state/v[@id='" + var + "']/@value");
    }
}
