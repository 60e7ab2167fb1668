package com.milaren.substation;

import com.milaren.core.ComponentState;
import com.milaren.core.api.StateControl;
import com.milaren.core.complete.CompleterSkeleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Completer that queries the external calculation API to determine if a calculation is valid.
 *
 * It iterates over the components of the configured type of actor and reads their
 * ETO and Number state controls.
 *
 * If the value of ETO is the standard HEX value, a message is added when the
 * external calculation is invalid.
 *
 * If the value of ETO is the special HEX value, no external calculation is checked.
 */

public class ExternalCalcValidComplete extends CompleterSkeleton {
	private static final Logger logger = LoggerFactory.getLogger(ExternalCalcValidComplete.class);

	private static final String DATA_CALCULATION_ID = "calculation_id";
	private static final String DATA_TOA_MODULE = "toa_module";
	private static final String DATA_VAR_ETO = "var_eto";
	private static final String DATA_VAR_NUMBER = "var_number";
	private static final String DATA_VAL_STANDARD_HEX = "val_standard_hex";
	private static final String DATA_VAL_SPECIAL_HEX = "val_special_hex";

	// Defaults;
	private String calculationID = "calc";
	private String toaModule = "modules.hex";
	private String varETO = "ETO";
	private String varNumber = "Number";
	private String valStandardHex = "Standard_HEX";
	private String valSpecialHex = "Special_HEX";

	// Constants
	private static final String MSG_1 = "The external calculation (on HEX[$1]) has not been run with the new input parameters. Please press the button for external calculation.";

	@Override
	protected void init() {
		// Each setting can be overridden by the completer constant under its DATA_ key. The field
		// value is the fallback.
		calculationID = getConstantValue(DATA_CALCULATION_ID, calculationID);
		toaModule = getConstantValue(DATA_TOA_MODULE, toaModule);
		varETO = getConstantValue(DATA_VAR_ETO, varETO);
		varNumber = getConstantValue(DATA_VAR_NUMBER, varNumber);
		valStandardHex = getConstantValue(DATA_VAL_STANDARD_HEX, valStandardHex);
		valSpecialHex = getConstantValue(DATA_VAL_SPECIAL_HEX, valSpecialHex);
	}

	@Override
	public boolean isComplete() {
		return validateCalculation();
	}

	@Override
	public boolean isCompleteSupported() {
		return true;
	}

	/**
	 * Every module is checked without stopping early, so each stale one gets its own message. The
	 * result is false if any message was added.
	 */
	private boolean validateCalculation() {
		boolean flag = true;
		for (Object element : getManager().getConfiguration().getAllComponents()) {
			ComponentState comp = (ComponentState) element;
			if (!comp.isTypeOfActor(toaModule)) {
				continue;
			}
			StateControl ctrlETO = comp.getStateVector().getControl(varETO);
			// A module missing the ETO or Number control is skipped and does not make the result
			// false.
			if (ctrlETO == null) {
				logger.error("Could not find the variable {} on {}", varETO, comp.getID());
				continue;
			}

			String valETO = ctrlETO.getValue().getID();

			StateControl ctrlNumber = comp.getStateVector().getControl(varNumber);
			if (ctrlNumber == null) {
				logger.error("Could not find the variable {} on {}", varNumber, comp.getID());
				continue;
			}

			String valNumber = ctrlNumber.getValue().getID();

			// Both comparisons ignore case. Only the standard value triggers the external check.
			if (valETO.equalsIgnoreCase(valStandardHex)) {
				boolean invalid = getAPI().getExternalCalculationAPI().isInvalid(comp, calculationID);
				if (invalid) {
					// The number comes first so it fills $1 in MSG_1. ID and name follow.
					addMessage("1", new String[] { valNumber, comp.getID(), comp.getName() }, MSG_1);
					flag = false;
				}
			} else if (valETO.equalsIgnoreCase(valSpecialHex)) {
				continue;
			} else {
				// An unexpected ETO value is only logged and leaves the result unchanged.
				logger.error("Unexpected value of variable {}: {}", varETO, valETO);
			}
		}

		return flag;
	}
}
