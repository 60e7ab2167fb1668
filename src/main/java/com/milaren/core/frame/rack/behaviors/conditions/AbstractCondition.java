/*
 * Base for slot-based conditions: it holds the RackController that subclasses use to find a
 * component's RackElement and slot range, and it supplies no-op setUp and cleanUp. The controller
 * must be set before test runs.
 */
package com.milaren.core.frame.rack.behaviors.conditions;

import com.milaren.core.frame.rack.RackController;
import com.milaren.core.frame.rack.RackNavigator;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractCondition implements ICondition {

	private static final Logger logger = LoggerFactory.getLogger(AbstractCondition.class);

	private RackController rackController;

	@Override
	public void setRackController(RackController ctr) {
		// A second call is logged as a developer error but still replaces the controller.
		if (rackController != null) {
			logger.error(DebugController.DEV, "RackController already set for " + this);
		}
		rackController = ctr;
	}

	protected RackController getRackController() {
		if (rackController == null) {
			// The null is still returned; the warning and stack trace only help locate the missing
			// setRackController call.
			logger.warn(DebugController.DEV, "RackController is null for " + this);
			new Exception().printStackTrace();
		}
		return rackController;
	}

	protected RackNavigator getNavigator() {
		return rackController.getNavigator();
	}

	public void setUp() {
		logger.debug("empty implementation");
	}

	public void cleanUp() {
		logger.debug("empty implementation");
	}

}
