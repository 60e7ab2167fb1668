package com.milaren.core;

import com.milaren.core.api.StateHolder;
import com.milaren.core.proto.ConstraintSetData;
import com.milaren.core.state.RuleSystemHandle;
import com.milaren.core.state.calculation.CalcController;
import com.milaren.core.state.calculation.CalculationExporter;
import com.milaren.util.Selectable;

import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Gives access to the external calculations of components.
 * </p>
 *
 *
 */
public class ExternalCalculationAPI {

    /** logging */
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.ExternalCalculationAPI");

    /**
     * <p>
     * isAvailable.
     * </p>
     *
     * @param component
     *            a {@link com.milaren.util.Selectable} object.
     * @param calculationName
     *            a {@link java.lang.String} object.
     * @return a boolean.
     */
    public boolean isAvailable(Selectable component, String calculationName) {
        // A non-StateHolder gives false without logging, and required=false keeps a missing
        // exporter from being logged as an error.
        if (!(component instanceof StateHolder)) {
            return false;
        }
        CalculationExporter exporter = getCalculationExporter((StateHolder) component, calculationName, false);
        return exporter != null;
    }

    /**
     * <p>
     * getCalculationData.
     * </p>
     *
     * @param component
     *            a {@link com.milaren.util.Selectable} object.
     * @param calculationName
     *            a {@link java.lang.String} object.
     * @return a {@link java.lang.String} object.
     * @throws Exception
     *             if any.
     */
    public String getCalculationData(Selectable component, String calculationName) throws Exception {
        if (!(component instanceof StateHolder)) {
            logger.error("The selectable is not a component: {}", component);
            return null;
        }
        // A null result means either that the selectable is not a component or that no exporter
        // matches. Both cases are only logged.
        CalculationExporter exporter = getCalculationExporter((StateHolder) component, calculationName, true);
        if (exporter == null) {
            logger.error("calculation not found : {}", calculationName);
            return null;
        }
        return exporter.getCalculationData();
    }

    /**
     * <p>
     * outputCalculation.
     * </p>
     *
     * @param component
     *            a {@link com.milaren.util.Selectable} object.
     * @param calculationName
     *            a {@link java.lang.String} object.
     * @return a boolean.
     * @throws Exception
     *             if any.
     */
    public boolean outputCalculation(Selectable component,
            String calculationName) throws Exception {
        // Returns false only when the component or exporter is missing. Exceptions from the
        // exporter propagate to the caller.
        if (!(component instanceof StateHolder)) {
            logger.error("The selectable is not a component: {}", component);
            return false;
        }
        CalculationExporter exporter = getCalculationExporter((StateHolder) component, calculationName, true);
        if (exporter == null) {
            logger.error("calculation not found : {}", calculationName);
            return false;
        }
        exporter.outputCalculation();
        return true;
    }

    /**
     * <p>
     * outputCalculation.
     * </p>
     *
     * @param component
     *            a {@link com.milaren.util.Selectable} object.
     * @param calculationName
     *            a {@link java.lang.String} object.
     * @param filename
     *            a {@link java.net.URL} object.
     * @return a boolean.
     * @throws Exception
     *             if any.
     */
    public boolean outputCalculation(Selectable component, String calculationName,
            URL filename) throws Exception {
        if (!(component instanceof StateHolder)) {
            logger.error("The selectable is not a component: {}", component);
            return false;
        }
        CalculationExporter exporter = getCalculationExporter((StateHolder) component, calculationName, true);
        if (exporter == null) {
            logger.error("calculation not found : {}", calculationName);
            return false;
        }
        exporter.outputCalculation(filename);
        return true;
    }

    /**
     * <p>
     * inputCalculation.
     * </p>
     *
     * @param component
     *            a {@link com.milaren.util.Selectable} object.
     * @param calculationName
     *            a {@link java.lang.String} object.
     * @param filename
     *            a {@link java.net.URL} object.
     * @return a boolean.
     * @throws Exception
     *             if any.
     */
    public boolean inputCalculation(Selectable component, String calculationName,
            URL filename) throws Exception {
        if (!(component instanceof StateHolder)) {
            logger.error("The selectable is not a component: {}", component);
            return false;
        }
        CalculationExporter exporter = getCalculationExporter((StateHolder) component, calculationName, true);
        if (exporter == null) {
            logger.error("wrong type of calculation. Calculation name {}", calculationName);
            return false;
        }
        // A null filename selects the exporter's own input source instead of a URL.
        if (filename == null) {
            return exporter.inputCalculation();
        }
        return exporter.inputCalculation(filename);
    }

    /**
     * <p>
     * inputCalculation.
     * </p>
     *
     * @param component
     *            a {@link com.milaren.util.Selectable} object.
     * @param calculationName
     *            a {@link java.lang.String} object.
     * @return a boolean.
     * @throws Exception
     *             if any.
     */
    public boolean inputCalculation(Selectable component, String calculationName) throws Exception {
        // Passing null selects the exporter's default input.
        return inputCalculation(component, calculationName, null);
    }

    /**
     * <p>
     * addFileListener.
     * </p>
     *
     * @param aURL
     *            a {@link java.net.URL} object.
     * @param l
     *            a {@link java.awt.event.ActionListener} object.
     */
    public void addFileListener(URL aURL, ActionListener l) {
        // Always throws, so callers must not rely on file listeners.
        throw new UnsupportedOperationException(); // not implemented
    }

    /**
     * <p>
     * isInvalid.
     * </p>
     *
     * @param component
     *            a {@link com.milaren.util.Selectable} object.
     * @param calculationName
     *            a {@link java.lang.String} object.
     * @return a boolean.
     */
    public boolean isInvalid(Selectable component, String calculationName) {
        // Lookup failures are reported as invalid (true), so callers cannot tell a missing
        // calculation from an invalid one.
        if (!(component instanceof StateHolder)) {
            logger.error("Wrong parameter: The selectable is not a stateholder: {}", component);
            return true;
        }
        CalcController calc = getCalculation((StateHolder) component, calculationName);
        if (calc == null) {
            logger.error("calculation not found : {} on {}", calculationName, component);
            return true;
        }
        return calc.isInvalid();
    }

	private CalcController getCalculation(StateHolder stateholder, String calculationName) {
		// Handles are scanned in order and the first calculation with a matching ID wins. Only
		// handles of calculation rule type are cast to CalcController.
		for (RuleSystemHandle handle : stateholder.getStateVector().getRuleSystemHandles()) {
			// rule type 3 marks a calculation
			if (handle.getRuleType()!=ConstraintSetData.RULE_CALCULATION)
				continue;
			CalcController calc = (CalcController)handle.getRuleSystem();
			if (calc.getID().equals(calculationName)) 
				return calc;
		}
		return null;
	}

	private CalculationExporter getCalculationExporter(StateHolder stateholder, String calculationName, boolean required) {
		// The iterator is raw, so each element is cast. An element of another type throws
		// ClassCastException.
		Iterator iterator = stateholder.getStateVector().getExternalCalculations();
		while (iterator.hasNext()) {
			CalculationExporter exporter = (CalculationExporter)iterator.next();
			// A null calculationName never matches, because equals(null) is false.
			if (exporter.getID().equals(calculationName)) {
				return exporter;
			}
		}
		// required only controls logging. The result is null either way.
		if (required)
			logger.error("exporter not found : {} on {}", calculationName, stateholder);
		return null;
	}
}
