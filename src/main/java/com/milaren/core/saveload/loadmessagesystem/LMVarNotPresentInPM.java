/*
 * Error-level load message for a variable that appears in the loaded file but is not defined by
 * the target component. It keeps the saved SLVar entry and the StateVector it was to be loaded
 * into.
 */
package com.milaren.core.saveload.loadmessagesystem;

import com.milaren.core.messagesystem.Message;
import com.milaren.core.messagesystem.StdMessage;
import com.milaren.core.saveload.SLVar;
import com.milaren.core.state.StateVector;

public class LMVarNotPresentInPM extends StdMessage {

	private final SLVar extraVar;
	private final StateVector targetStateVector;

	public LMVarNotPresentInPM(SLVar extraVar, StateVector targetStateVector) {
		super("Variable not present in productmodel", null, Message.Levels.ERROR);
		this.extraVar = extraVar;
		this.targetStateVector = targetStateVector;
	}

	@Override
	public String toString() {
		// The component is named through the target state vector's holder rather than through the
		// saved entry.
		return "The variable '" + extraVar.getID()
				+ "' in the loaded configuration file is not defined in the component '" + targetStateVector.getHolder().getID() + "'";
	}


}
