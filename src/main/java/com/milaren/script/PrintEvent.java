package com.milaren.script;

import java.util.EventObject;

/**
 * Event class used to transmit print text messages.
 */
public class PrintEvent extends EventObject {

	/**
	 * Listeners get this text unchanged; it may be a plain message or an echoed script command.
	 */
	private final String outputString;
	/**
	 * True for echoed script commands; ScriptPlayer's own output collector skips these, so they
	 * never appear in getScriptOutput.
	 */
	private final boolean statement;

	/**
 	*  Create a PrintEvent object.
 	*
 	@param  source  Source of the event
 	@param  outputString  String to be printed out
 	@param  stmt    set true if outputString contains a command performed at runtime
 	*/
	public PrintEvent(Object source, String outputString, boolean stmt) {

		super(source);

		this.outputString = outputString;
		this.statement = stmt;
	}

	/**
 	*  Retreive the output string.
 	*
 	@return    the text to be printed.
 	*/
	public String getOutputString() {

		return outputString;
	}

	/**
 	*  Retreive the boolean field indicating if the print event is a command
    instead of a message.
 	*
 	@return    true if print event is a command
 	*/
	public boolean isStatememt() {

		// The method name is spelled isStatememt; callers must use that spelling.
		return statement;
	}
}
