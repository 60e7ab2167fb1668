/*
 * Reads data back into one named external calculation of one named component. execute finds the
 * component in the configuration and scans its state vector's external calculations for the
 * exporter whose ID matches. It then calls that exporter's input either with no argument or with a
 * URL resolved from the optional file parameter. Only the first matching ID is used, and without a
 * match a warning is logged.
 */
package com.milaren.script.statement;

import com.milaren.core.api.StateHolder;
import com.milaren.core.state.calculation.CalculationExporter;
import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;

public class ExternalCalculationImportStatement implements ScriptStatement {

    private static final org.slf4j.Logger logger =
        org.slf4j.LoggerFactory.getLogger(
        "com.milaren.script.statement.ExternalCalculationImportStatement"
    );

    public static final String TAGNAME = "importexternalcalcdata";

    private final String component;
    private final String calculation;
    private final String file;

    public ExternalCalculationImportStatement(String component, String calculation, String file) {
        this.component = component;
        this.calculation = calculation;
        this.file = file;
    }

    public ExternalCalculationImportStatement(Tag tag) {

        // The tag constructor delegates so that all three fields stay final; a missing file
        // parameter becomes null.
        this(
            tag.getParameter("component"),
            tag.getParameter("calculation"),
            tag.getParameter("file", null)
        );
    }

    @Override
    public void execute(ScriptPlayer scriptPlayer) {
        final StateHolder comp = scriptPlayer.getManager().getConfiguration().getComponent(component);

        Iterator i = comp.getStateVector().getExternalCalculations();
        while(i.hasNext()) {
            CalculationExporter exporter = (CalculationExporter) i.next();
            if(exporter.getID().equals(calculation)) {

                URL url = null;
                if (file != null) {
                    // The file is resolved with the same output URL helper the export statement
                    // uses; a null result falls back to the parameterless input.
                    url = scriptPlayer.createAbsoluteOutputURL(file);
                }

                try {
                    if (url == null) {
                        exporter.inputCalculation();
                    } else {
                        exporter.inputCalculation(url);
                    }

                } catch (IOException ex) {
                    // A failed read is only logged, and the return below still skips the not-found
                    // warning.
                    logger.error("something went wrong", ex);
                }
                return;
            }
        }
        logger.warn(
            "The calculation {} could not be executed on {}", calculation, component
        );
    }

    @Override
    public Tag toXML() {
        final Tag tag = Tag.createTag(TAGNAME);
        tag.setParameter("component", component);
        tag.setParameter("calculation", calculation);
        if (file != null) {
            tag.setParameter("file", file);
        }
        return tag;
    }
}
