/*
 * Writes out the data of one named external calculation belonging to one named component. execute
 * looks the component up in the configuration and walks its state vector's external calculations
 * for the exporter whose ID equals the calculation name. It then outputs either through the
 * exporter's parameterless call or to a URL built from the optional file parameter. Only the first
 * match is used, and with no match a warning is logged. toXML writes the three parameters back,
 * leaving file out when it is null.
 */
package com.milaren.script.statement;

import com.milaren.core.api.StateHolder;
import com.milaren.core.state.calculation.CalculationExporter;
import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;

public class ExternalCalculationExportStatement implements ScriptStatement {

    private static final org.slf4j.Logger logger =
        org.slf4j.LoggerFactory.getLogger(
            "com.milaren.script.statement.ExternalCalculationExportStatement"
        );

    public static final String TAGNAME = "exportexternalcalcdata";

    private String component;
    private String calculation;
    private String file;

    public ExternalCalculationExportStatement(String component, String calculation, String file) {
        this.component = component;
        this.calculation = calculation;
        this.file = file;
    }


    public ExternalCalculationExportStatement(Tag tag) {
        parse(tag);
    }

    public void parse(Tag tag) {
        component = tag.getParameter("component");
        calculation = tag.getParameter("calculation");
        // file defaults to null, which later selects the exporter's parameterless output.
        file = tag.getParameter("file",null);
    }

    @Override
    public void execute(ScriptPlayer scriptPlayer) {
        final StateHolder comp = scriptPlayer.getManager().getConfiguration().getComponent(component);

        Iterator i = comp.getStateVector().getExternalCalculations();
        while(i.hasNext()) {
            CalculationExporter exporter = (CalculationExporter) i.next();
            if (exporter.getID().equals(calculation)) {
                URL url = null;
                if (file != null) {
                    // The name is resolved through the player's output URL helper; if that yields
                    // null, the parameterless output is used as well.
                    url = scriptPlayer.createAbsoluteOutputURL(file);
                }
                try {
                    if (url == null) {
                        exporter.outputCalculation();
                    } else {
                        exporter.outputCalculation(url);
                    }
                } catch (IOException ex) {
                    // An I/O failure is only logged, and the return below still skips the
                    // not-found warning.
                    logger.error("something went wrong",ex);
                }
                return;
            }
        }

        logger.warn("The calculation {} could not be executed on {}",calculation,component);

    }

    @Override
    public Tag toXML() {
        final Tag tag = Tag.createTag(TAGNAME);
        tag.setParameter("component", component);
        tag.setParameter("calculation", calculation);
        if (file != null) {
            tag.setParameter("file",file);
        }
        return tag;
    }
}
