/*
 * Combines several conditions into one by evaluating them in order against the same component.
 * Rack controller, setUp and cleanUp calls are forwarded to every child. Disconnected evaluation
 * is supported only when every child supports it.
 */
package com.milaren.core.frame.rack.behaviors.conditions;

import com.milaren.core.ComponentState;
import com.milaren.core.frame.rack.RackController;
import com.milaren.core.frame.rack.behaviors.RackDependant;

import java.util.Arrays;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompoundCondition extends AbstractCondition {

	private static final Logger logger = LoggerFactory.getLogger(CompoundCondition.class);

	private final Collection<ICondition> conditions;

	/**
	 * Fixed to AND, so test returns false at the first failing child, and true when all children
	 * pass or the list is empty.
	 */
	private final LogicOperator operator = LogicOperator.AND;

	public CompoundCondition(ICondition... conditions) {
		// Arrays.asList wraps the given array, so the list has a fixed size.
		this.conditions = Arrays.asList(conditions);
	}

	@Override
	public boolean test(ComponentState comp) {
		switch (operator) {
			case AND:
				for (ICondition cond : conditions) {
					if (!cond.test(comp)) {
						return false;
					}
				}
				return true;
			case OR:
				for (ICondition cond : conditions) {
					if (cond.test(comp)) {
						return true;
					}
				}
				return false;
			default:
				logger.error("Logic operator not supported: " + operator);
		}
		return false;
	}

	@Override
	public String toString() {
		return conditions.toString();
	}

	@Override
	public void setRackController(RackController ctr) {
		// The controller is not stored on this object, only on the children, which do their own
		// rack lookups.
		for (RackDependant rd : conditions) {
			rd.setRackController(ctr);
		}
	}

	/**
	 * @return true if all conditions of this condition support
	 *         disconnected evaluation. False if one does not.
	 */
	@Override
	public boolean supportsDisconnectedEvaluation() {
		for (ICondition c : conditions) {
			if (!c.supportsDisconnectedEvaluation()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void setUp() {
		conditions.forEach(c -> c.setUp());
	}

	@Override
	public void cleanUp() {
		conditions.forEach(c -> c.cleanUp());
	}

	private static enum LogicOperator {
		AND,
		OR
	}

}
