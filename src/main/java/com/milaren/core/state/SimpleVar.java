package com.milaren.core.state;

import com.milaren.core.proto.StateData;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A static and permanent state variable, with no wrapped functionality.
 * Useful when a single value should be accessed through a state variable.
 *
 */
public final class SimpleVar extends StateVar
{
	private static final Logger logger = LoggerFactory.getLogger(SimpleVar.class);
	
	public SimpleVar(StateVector s, StateData se) {
		super(s, se);
	}
	
	/**
	 * Accepts every change and only traces it.
	 */
	public boolean processChange() {
		logger.trace(DebugController.MARK, "{} changed : {}", getID(), getValue()); 
		return true;
	}
}
