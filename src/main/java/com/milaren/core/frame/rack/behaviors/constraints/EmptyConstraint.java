/*
 * Constraint with no effect: establish and unestablish only log at info level, and no rack
 * controller is kept. It can fill any place that needs an IConstraint where nothing should happen.
 */
package com.milaren.core.frame.rack.behaviors.constraints;

import com.milaren.core.ComponentState;
import com.milaren.core.frame.rack.RackController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EmptyConstraint implements IConstraint {
	/**
	 * The logger name is a fixed prefix plus the simple class name, not the class's own package.
	 */
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.rackcompleter." + EmptyConstraint.class.getSimpleName());
	
	@Override
	public void setRackController(RackController ctr) {
		//empty
	}

	@Override
	public void establish(ComponentState comp) {
		logger.info("no constraint. Null Object pattern");
	}

	@Override
	public void unestablish(ComponentState comp) {
		logger.info("no constraint. Null Object pattern");
	}
	
	@Override
	public String toString() {
		return "EmptyConstraint [no constraint. Null Object pattern]";
	}
}
