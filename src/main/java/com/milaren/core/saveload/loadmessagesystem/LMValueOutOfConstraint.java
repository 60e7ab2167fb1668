/*
 * Error-level load message for a control whose value its constraint does not allow. Its type
 * string is the same text as LoadMessageTypes.VALUE_OUT_OF_CONSTRAINT.
 */
package com.milaren.core.saveload.loadmessagesystem;

import com.milaren.core.api.StateControl;
import com.milaren.core.messagesystem.Message;
import com.milaren.core.messagesystem.StdMessage;

public class LMValueOutOfConstraint extends StdMessage {
	private final StateControl variable;

	public LMValueOutOfConstraint(StateControl _variable) {
		super("Value not allowed by constraint", null, Message.Levels.ERROR);
		this.variable = _variable;
	}

	@Override
	public String toString() {
		// The value is read from the control each time this runs, not stored at construction, so
		// the text shows the control's value at that moment.
		return "The value '" + variable.getValue() + "' set on the variable  '" + variable.getID()
				+ "' is illegal. Probably because the rules that constrains the variable has changed.";
	}


}
