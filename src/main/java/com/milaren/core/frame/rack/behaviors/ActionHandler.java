/*
 * Stores action behaviors in two lists, split by whether the action is a rack action, and runs
 * them when a rack event arrives. update sorts each list by action order. It then runs every
 * element behavior on every component in the event, followed by every rack behavior on the event's
 * owner. Each run must pass a trigger match and a connection-state check, then the condition,
 * before the action executes. An exception from a condition or an action is logged and only skips
 * that one run.
 */
package com.milaren.core.frame.rack.behaviors;

import com.milaren.core.ComponentState;
import com.milaren.core.frame.rack.RackEvent;
import com.milaren.core.frame.rack.behaviors.conditions.ICondition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Special handler for actions invocation.
 * Actions supports conditional checks before execution.
 * Actions are invoked in ascending order.
 */
class ActionHandler {

	private static final Logger logger = LoggerFactory.getLogger(ActionHandler.class);

	private List<ActionRackBehavior> elementBehaviors;
	private List<ActionRackBehavior> rackBehaviors;

	ActionHandler() {
		this.elementBehaviors = new ArrayList<ActionRackBehavior>();
		this.rackBehaviors = new ArrayList<ActionRackBehavior>();
	}

	/**
	 * remove uses the same isRackAction test to pick the list, so a behavior is looked up in the
	 * list it was added to.
	 */
	void add(ActionRackBehavior behavior) {
		if (behavior.getAction().isRackAction()) {
			this.rackBehaviors.add(behavior);
			return;
		}
		this.elementBehaviors.add(behavior);
	}

	void remove(ActionRackBehavior behavior) {
		if (behavior.getAction().isRackAction()) {
			this.rackBehaviors.remove(behavior);
			return;
		}
		this.elementBehaviors.remove(behavior);
	}

	void removeAll(Collection<ActionRackBehavior> behaviors) {
		for (ActionRackBehavior behavior : behaviors) {
			remove(behavior);
		}
	}

	void update(RackEvent e) {
		// Sort the behaviors by their action's order before executing them.
		// Element behaviors are executed before rack behaviors.
		sortActionBehaviors(this.elementBehaviors);
		// The behavior loop is outer and the component loop inner, so one behavior runs on every
		// component before the next behavior starts.
		updateRackElementBehaviours(e.getTrigger(), e.getComponents());

		sortActionBehaviors(this.rackBehaviors);
		updateRackBehaviours(e.getTrigger(), e.getOwner());
	}

	private void updateRackElementBehaviours(BehaviorManager.BehaviorTrigger trigger, Collection<ComponentState> comps) {
		for (ActionRackBehavior behavior : this.elementBehaviors) {
			for (ComponentState component : comps) {
				// Each component in the event is tried on its own; a condition can pass for some
				// components and fail for others.
				executeBehavior(trigger, behavior, component);
			}
		}
	}

	private void updateRackBehaviours(BehaviorManager.BehaviorTrigger trigger, ComponentState owner) {
		for (ActionRackBehavior behavior : this.rackBehaviors) {
			executeBehavior(trigger, behavior, owner);
		}
	}

	private void executeBehavior(BehaviorManager.BehaviorTrigger trigger, ActionRackBehavior behavior, ComponentState component) {
		// The trigger is checked first, so connection state and the condition are only looked at
		// for matching triggers.
		boolean isQualified = behavior.getTrigger().isCompatible(trigger)
				&& isConnectionStateCompatible(behavior.getCondition(), component);
		if (isQualified) {
			boolean condition;
			try {
				condition = behavior.getCondition().test(component);
			} catch(Exception e) {
				logger.error("Failed evaluating condition: " + behavior.getCondition() + ". Ignoring behavior.");
				e.printStackTrace();
				// A condition that throws skips only this behavior for this component; the loops
				// carry on.
				return;
			}
			if (condition) {
				System.out.println("Executing " + behavior.getAction() + " due to condition " + behavior.getCondition() + " on component '" + component + "'");
				try {
					behavior.getAction().execute(component);
				} catch (Exception e) {
					logger.error("Failed executing action: " + behavior.getAction());
					// A failing action is logged and the remaining behaviors still run.
					e.printStackTrace();
				}
			}
		}
	}

	/*
	 * Connected components are always evaluated.
	 * Disconnected components are only evaluated if the condition supports it.
	 */
	private boolean isConnectionStateCompatible(ICondition condition, ComponentState component) {
		return component.getParent() != null || 
				(component.getParent() == null && condition.supportsDisconnectedEvaluation());
	}

	/*
	 * Actions with a lower order are executed first.
	 */
	private void sortActionBehaviors(List<ActionRackBehavior> actionBehaviors) {
		// List.sort is stable, so actions with equal order keep the order they were added in:
		// orders 5, 1, 5 become 1, 5, 5 with the two 5s unchanged. Integer.compare also avoids the
		// overflow that subtracting large orders could cause.
		actionBehaviors.sort((behavior1, behavior2) -> {
			int order1 = behavior1.getAction().getOrder();
			int order2 = behavior2.getAction().getOrder();
			return Integer.compare(order1, order2);
		});
	}

}
