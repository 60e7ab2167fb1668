/*
 * Pairs a condition with a constraint as one rack behavior. Neither part works until
 * setRackController hands them a controller, because that call passes the same controller to both.
 * toString prints each part on its own line.
 */
package com.milaren.core.frame.rack.behaviors;

import com.milaren.core.frame.rack.RackController;
import com.milaren.core.frame.rack.behaviors.conditions.ICondition;
import com.milaren.core.frame.rack.behaviors.constraints.IConstraint;

public class ConstraintRackBehavior extends RackBehavior {

	private ICondition condition;
	private IConstraint constraint;

	public ConstraintRackBehavior(ICondition condition, IConstraint constraint) {
		this.condition = condition;
		this.constraint = constraint;
	}

	/**
	 * The condition receives the controller first and the constraint second.
	 */
	@Override
	void setRackController(RackController rackController) {
		condition.setRackController(rackController);
		constraint.setRackController(rackController);
	}

	/**
	 * @return the condition
	 */
	public ICondition getCondition() {
		return condition;
	}

	/**
	 * @return the constraint
	 */
	public IConstraint getConstraint() {
		return constraint;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The leading line separators set each behavior apart when a collection of them is
		// printed.
		sb.append(System.lineSeparator());
		sb.append(System.lineSeparator());

		sb.append("ConstraintRackBehavior [");
		sb.append(System.lineSeparator());

		sb.append("condition=" + condition);
		sb.append(System.lineSeparator());

		sb.append("constraint=" + constraint);
		sb.append(System.lineSeparator());

		return sb.toString();
	}

}
