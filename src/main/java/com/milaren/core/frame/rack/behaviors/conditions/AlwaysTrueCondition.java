/*
 * A condition that accepts every component, including null, and needs no rack, so it can be
 * evaluated without a connected rack.
 */
package com.milaren.core.frame.rack.behaviors.conditions;

import com.google.common.base.MoreObjects;
import com.milaren.core.ComponentState;

public class AlwaysTrueCondition extends AbstractCondition {

	@Override
	public boolean test(ComponentState comp) {
		return true;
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
		return MoreObjects.toStringHelper(AlwaysTrueCondition.class).toString();
	}

}
