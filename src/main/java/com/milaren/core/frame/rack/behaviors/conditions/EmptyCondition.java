/*
 * A placeholder condition that rejects every component and needs no rack; each test call logs at
 * info level under a logger named with a fixed prefix plus the class name.
 */
package com.milaren.core.frame.rack.behaviors.conditions;

import com.milaren.core.ComponentState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmptyCondition extends AbstractCondition {

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.rackcompleter." + EmptyCondition.class.getSimpleName());

	@Override
	public boolean test(ComponentState comp) {
		logger.info("always false condition. Null Object pattern");
		return false;
	}

	/**
	 * @return always true
	 */
	@Override
	public boolean supportsDisconnectedEvaluation() {
		return true;
	}

	@Override
	public String toString() {
		return "EmptyCondition [always false condition. Null Object pattern]";
	}

}
