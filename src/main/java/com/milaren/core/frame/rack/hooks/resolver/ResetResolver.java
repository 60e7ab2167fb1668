/*
 * Restores a state variable to the value it held before the change, taking the variable, old value
 * and rack controller from the hook context. execute always reports success, and since
 * allowContinueProcess is not overridden, the interface default stops further resolvers.
 */
package com.milaren.core.frame.rack.hooks.resolver;

import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateValue;
import com.milaren.core.frame.rack.RackController;
import com.milaren.core.frame.rack.hooks.HookContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetResolver implements Resolver {

	private static final Logger logger = LoggerFactory.getLogger(ResetResolver.class);

	private RackController rackController;
	private StateControl variable;
	private StateValue oldValue;

	public ResetResolver(HookContext data) {
		this.variable = data.getVariable();
		this.oldValue = data.getOldValue();
		this.rackController = data.getRackController();
	}

	@Override
	public boolean execute() {
		logger.warn("ResetResolver - resetting value to {}", oldValue);
		// Position listeners are blocked only for the duration of the write back, then released
		// again.
		rackController.blockPositionListeners(true);
		variable.setValue(oldValue);
		rackController.blockPositionListeners(false);
		return true;
	}

	@Override
	public String toString() {
		return "ResetResolver [var=" + variable + ", oldValue=" + oldValue + "]";
	}
}
