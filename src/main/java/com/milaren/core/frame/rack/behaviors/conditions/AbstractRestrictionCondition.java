/*
 * Base for conditions tested on a range of positions, holding the negation flag and a controller
 * that subclasses read directly; each subclass decides how the flag inverts its result.
 */
package com.milaren.core.frame.rack.behaviors.conditions;

import com.milaren.core.frame.rack.RackController;

@SuppressWarnings({ "squid:S2326" })
public abstract class AbstractRestrictionCondition implements IRestrictionCondition {

	private boolean negateCondition;
	// Package-private so subclasses in this package, such as the occupancy check, can reach the
	// navigator.
	RackController rackController;

	public AbstractRestrictionCondition() {
		super();
	}

	public AbstractRestrictionCondition(boolean negateCondition) {
		this.negateCondition = negateCondition;
	}

	@Override
	public boolean isNegateCondition() {
		return negateCondition;
	}

	@Override
	public void setNegateCondition(boolean negateCondition) {
		this.negateCondition = negateCondition;
	}

	@Override
	public void setRackController(RackController rackController) {
		this.rackController = rackController;
	}

}
