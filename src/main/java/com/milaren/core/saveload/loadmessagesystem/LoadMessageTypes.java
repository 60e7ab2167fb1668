/*
 * Type strings for load messages. Several are the same text as the first argument the LM message
 * classes pass to their superclass, and LoadMessageReport filters on COMPATIBILITY_MESSAGE.
 */
package com.milaren.core.saveload.loadmessagesystem;

public interface LoadMessageTypes {
	String MISSING_VAR_IN_SOURCEFILE = "Missing variable in sourcefile";
	String VAR_NOT_PRESENT_IN_PRODUCTMODEL = "Variable not present in productmodel";
	String COMPONENT_NOT_LOADED = "Saved component not present in the loaded configuration";
	String VALUE_OUT_OF_DOMAIN = "Value not in domain";
	String VALUE_OUT_OF_CONSTRAINT = "Value not allowed by constraint";
	String STRUCTURE_ERROR_IN_SOURCEFILE = "Structure error in the sourcefile";
	String COMPATIBILITY_MESSAGE = "Compatibility message";
	String MISSING_RULESYSTEM = "Missing rulesystem";
	String VALUE_DIFFERENCE = "Value difference";
	String STATUS_DIFFERENCE = "Status difference";
}
