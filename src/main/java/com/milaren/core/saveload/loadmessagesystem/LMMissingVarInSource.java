/*
 * Warning-level load message saying a component's state variable was absent from the loaded
 * configuration file. Its text is built from the variable's ID and its holder's ID.
 */
package com.milaren.core.saveload.loadmessagesystem;

import com.milaren.core.messagesystem.Message;
import com.milaren.core.messagesystem.StdMessage;
import com.milaren.core.state.StateVar;

public class LMMissingVarInSource extends StdMessage {
	private final StateVar missingVar;

	public LMMissingVarInSource(StateVar missingVar) {
		// The first argument is the same text as LoadMessageTypes.MISSING_VAR_IN_SOURCEFILE.
		super("Missing variable in sourcefile", null, Message.Levels.WARNING);
		this.missingVar = missingVar;
	}

	@Override
	public String toString() {
		return "The variable '" + missingVar.getID() + "' in the component '" + missingVar.getHolder().getID()
				+ "' is missing in the loaded configuration file";
	}
}
