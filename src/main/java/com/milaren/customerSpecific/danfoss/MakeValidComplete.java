/*
 * Loads its settings from data constants, then during completion finds every component whose type
 * of actor matches an entry of a configured list. For each of those components whose update flag
 * is not the OK value, it forces a validation variable to the true value and then flips a
 * check-button variable between two toggle values. init must run before doComplete, because it
 * loads the type list and replaces the default variable names and values kept in the instance
 * fields. Without the list, doComplete returns false. Failures are reported through addMessage
 * with numbered codes and combined into one boolean result.
 */
package com.milaren.customerSpecific.danfoss;

import com.milaren.core.complete.CompleterSkeleton;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MakeValidComplete extends CompleterSkeleton {
	
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.substation.MakeValidComplete");
	
	/**
	 * Keys looked up in the completer's data; when a constant exists for a key, it replaces the
	 * matching default field below.
	 */
	private static final String LIST_TOA = 				"list_toa";
	private static final String DATA_VAR_UPDATE_NEEDED =	"var_update_needed";
	private static final String DATA_VAR_VALIDATER_TOPLEVEL_GUI = "var_validater_toplevel_gui";
	private static final String DATA_VAR_CHECK_BUTTON =	"var_check_button";
	private static final String DATA_VAR_ID_NUMBER =	"var_id_number";
	private static final String DATA_VAL_OK = 			"val_ok";
	private static final String DATA_VAL_TRUE = 		"val_true";
	private static final String DATA_VAL_FALSE = 		"val_false";
	private static final String DATA_VAL_TOGGLE1 = 		"val_toggle1";
	private static final String DATA_VAL_TOGGLE2 = 		"val_toggle2";
	
	/**
	 * Filled by init; stays null when the list is missing, which makes doComplete return false
	 * without touching any component.
	 */
	private List toaList =	null;
	/**
	 * Defaults used when init finds no constant. Every comparison against these values ignores
	 * case, so TRUE and true both match.
	 */
	private String updateNeeded 		= 	"Update_needed";
	private String validaterToplevelGui = 	"Validater_toplevel_gui";
	private String checkButton 		= 	"Check_button";
	private String idNumber 		= 	"Id_number";
	private String valOK = 				"0";
	private String valTrue = 			"TRUE";
	private String valFalse = 			"FALSE";
	private String valToggle1 = 		"0";
	private String valToggle2 = 		"-1";
	
	/**
	 * Placeholders index the argument arrays passed to addMessage starting from 1. For example,
	 * [$5][$4] renders the component's type followed by its id number, while $3 and $6 are
	 * supplied but not shown.
	 */
	private static final String MSG_1 = "Unsuccessful in setting the value of [$1] to [$2] on [$5][$4]";
	private static final String MSG_2 = "Unsuccessful in setting the value of [$1] to [$2] on [$5][$4]";
	private static final String MSG_3 = "Unsuccessful in setting the value of [$1] to [$2] on [$5][$4], the value is not legal";
	
	@SuppressWarnings("unchecked")
	protected void init() {
		toaList = getData().getListAsStrings(LIST_TOA);
		if (toaList == null)
			logger.error("Unable to find the toa list {}", LIST_TOA);
		
		updateNeeded = getConstantValue(DATA_VAR_UPDATE_NEEDED, updateNeeded);
		validaterToplevelGui = getConstantValue(DATA_VAR_VALIDATER_TOPLEVEL_GUI, validaterToplevelGui);
		checkButton = getConstantValue(DATA_VAR_CHECK_BUTTON, checkButton);
		idNumber = getConstantValue(DATA_VAR_ID_NUMBER, idNumber);
		valOK = getConstantValue(DATA_VAL_OK, valOK);
		valTrue = getConstantValue(DATA_VAL_TRUE, valTrue);
		valFalse = getConstantValue(DATA_VAL_FALSE, valFalse);
		valToggle1 = getConstantValue(DATA_VAL_TOGGLE1, valToggle1);
		valToggle2 = getConstantValue(DATA_VAL_TOGGLE2, valToggle2);
	}
		

	public boolean doComplete() {
		if (toaList == null) return false;
		Collection toaComponents = gatherToaComponents();
		return tryDoComplete(toaComponents);
	}
	
	public boolean doCompleteSupported() {
		return true;
	}
	
	private Collection gatherToaComponents() {
		Collection toaComponents = new ArrayList();
		Collection components = getAPI().getAllComponents();
		for (Iterator iterator = components.iterator(); iterator.hasNext();) {
			String comp = (String) iterator.next();
			// A component matching more than one list entry is added once per match, so it is
			// later processed that many times.
			for (Iterator iterToa = toaList.iterator(); iterToa.hasNext();) {
				String toa = (String) iterToa.next();
				if (getAPI().isTypeOfActor(comp, toa))
					toaComponents.add(comp);
			}
		}
		return toaComponents;
	}
	
	private boolean tryDoComplete(Collection toaComponents) {
		boolean result = true;
		for (Iterator iterator = toaComponents.iterator(); iterator.hasNext();) {
			String comp = (String) iterator.next();
			// The non-short-circuit &= keeps processing the remaining components after a failure.
			// The debug line logs the running combined result, not only this component's result.
			result &= tryDoComplete(comp);
			logger.debug(DebugController.NOTE, "doComplete for {} returned {}", comp, Boolean.valueOf(result));
		}
		return result;
	}

	private boolean tryDoComplete(String comp) {
		//Check if an update is needed (to save time)
		if (valOK.equalsIgnoreCase(getAPI().getValueAsString(comp, updateNeeded))) {
			logger.debug(DebugController.NOTE, "No values changed, update not needed");
			return true;
		}
		
		// Read once up front only to fill the id number slot of the messages.
		String num = getAPI().getValueAsString(comp, idNumber);
		
		//First handle validaterToplevelGui
		if (valTrue.equalsIgnoreCase(getAPI().getValueAsString(comp, validaterToplevelGui))) {
			logger.debug(DebugController.NOTE, "No values changed, the variable " + validaterToplevelGui+" has value "+valTrue);
		} else{
			//Check if the legal values contains the TRUE value
			Collection legalValues = getAPI().getLegalValues(comp, validaterToplevelGui);
			// checkLegal returns false for an empty collection, so a variable with no legal values
			// fails here with message 3.
			if (!checkLegal(legalValues)) {
				addMessage("3", new String[] {validaterToplevelGui, valTrue, valFalse, num, getAPI().getType(comp), getAPI().getComponentName(comp)}, MSG_3);
				logger.debug(DebugController.NOTE, "Message 3: Unsuccessful in setting the value of " + 
	        			validaterToplevelGui + " on " + comp + " to " + valTrue+", the value is not legal");
				return false;
			}

			//Set the validaterToplevelGui to true
			getAPI().setValue(comp, validaterToplevelGui, valTrue);
			
			//check again
			if (valFalse.equalsIgnoreCase(getAPI().getValueAsString(comp, validaterToplevelGui))) {
				// Reached only when the read-back equals valFalse; any other value read back lets
				// the method go on to the check button, even one that is not valTrue.
				addMessage("1", new String[] {validaterToplevelGui, valTrue, valFalse, num, getAPI().getType(comp), getAPI().getComponentName(comp)}, MSG_1);
				logger.debug(DebugController.NOTE, "Message 1: Unsuccessful in setting the value of " + 
	        			validaterToplevelGui + " on " + comp + " to " + valTrue+", the value for the variable is "+valFalse);
				return false;
			}				
		}
		//Save the value
		String value = getAPI().getValueAsString(comp, checkButton);
		
		//Toggle the check button value
		String toggleToValue = null;
		// With the defaults, "0" becomes "-1" and "-1" becomes "0". Any other value stops here
		// with an error log but adds no message.
		if (value.equalsIgnoreCase(valToggle1)) {
			toggleToValue = valToggle2;
		} else if (value.equalsIgnoreCase(valToggle2)) {
			toggleToValue = valToggle1;
		} else {
			logger.error("Unexpected value of " + checkButton + " on " + comp
				 + " value was "+value+", expected one of [" + valToggle1+","+valToggle2+"]");
			return false;
		}
		
		//Set the value
		getAPI().setValue(comp, checkButton, toggleToValue);
		
		//Check again
		String finalValue = getAPI().getValueAsString(comp, checkButton);
		// Message 2 passes the value actually read back as $3, although MSG_2 does not display it.
		if (!finalValue.equalsIgnoreCase(toggleToValue)) {
			addMessage("2", new String[] {checkButton, toggleToValue, finalValue, num, getAPI().getType(comp), getAPI().getComponentName(comp)}, MSG_2);
			logger.debug(DebugController.NOTE, "Message 2: Unsuccessful in changing the value of " + 
        			checkButton + " on " + comp + " from "+value+" to " + toggleToValue+", the value for the variable is "+finalValue);
			return false;
		}
		logger.debug(DebugController.NOTE, "Values successfully updated");
		return true;
	}
	
	/**
	 * Case-insensitive scan for valTrue that stops at the first match.
	 */
	private boolean checkLegal(Collection legalValues) {
		for (Iterator iterator=legalValues.iterator(); iterator.hasNext();) {
			String lVal = (String) iterator.next();
			if (lVal.equalsIgnoreCase(valTrue))
				return true;
		}
		return false;
	}

}
