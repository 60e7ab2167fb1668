/*
 * Error-level load message for a saved value that is not in a variable's domain. The rejected text
 * is stored as given, and the message names it together with the variable and its holder
 * component.
 */
package com.milaren.core.saveload.loadmessagesystem;

import com.milaren.core.messagesystem.Message;
import com.milaren.core.messagesystem.StdMessage;
import com.milaren.core.state.BaseVar;

public class LMValueOutOfDomain extends StdMessage {

	private final String missingValue;
	private final BaseVar variable;

	public LMValueOutOfDomain(String missingValue, BaseVar variable) {
		// The type string is the same text as LoadMessageTypes.VALUE_OUT_OF_DOMAIN.
		super("Value not in domain", null, Message.Levels.ERROR);
		this.missingValue = missingValue;
		this.variable = variable;
	}

	@Override
	public String toString() {
		return "The value '" + missingValue + "' is not contained in the domain of the variable '" + variable.getID()
				+ "' on the component '" + variable.getHolder().getID() + "'";
	}


}
