/*
 * Holds the trigger, condition and action that make up one behavior. The two-argument constructor
 * supplies an AlwaysTrueCondition, so that action runs whenever the trigger matches.
 * setRackController passes one controller to both the condition and the action. toString puts each
 * part on its own line, after two leading line breaks.
 */
package com.milaren.core.frame.rack.behaviors;

import com.milaren.core.frame.rack.RackController;
import com.milaren.core.frame.rack.behaviors.actions.IAction;
import com.milaren.core.frame.rack.behaviors.conditions.AlwaysTrueCondition;
import com.milaren.core.frame.rack.behaviors.conditions.ICondition;

/**
 * Action-based rack behaviors are built using a trigger, an ICondition and an IAction.
 * The IAction is executed when the trigger matches and the ICondition holds.
 * Actions execution order is given by the IAction order.
 */
public class ActionRackBehavior extends RackBehavior {

	private BehaviorManager.BehaviorTrigger trigger;
	private ICondition condition;
	private IAction action;

	public ActionRackBehavior(BehaviorManager.BehaviorTrigger trigger, ICondition condition, IAction action) {
		this.trigger = trigger;
		this.condition = condition;
		this.action = action;
	}
	
	public ActionRackBehavior(BehaviorManager.BehaviorTrigger trigger, IAction action) {
		this.trigger = trigger;
		// With no condition given, only the trigger and the connection-state check decide whether
		// the action runs.
		this.condition = new AlwaysTrueCondition();
		this.action = action;
	}

	@Override
	void setRackController(RackController rackController) {
		// The condition and the action both get the same controller.
		this.condition.setRackController(rackController);
		this.action.setRackController(rackController);
	}

	public BehaviorManager.BehaviorTrigger getTrigger() {
		return trigger;
	}

	public ICondition getCondition() {
		return condition;
	}

	public IAction getAction() {
		return action;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The two leading line breaks leave a blank line between behaviors printed one after
		// another.
		sb.append(System.lineSeparator());
		sb.append(System.lineSeparator());
		sb.append("ActionRackBehavior [");
		sb.append(System.lineSeparator());
		sb.append("condition=" + condition);
		sb.append(System.lineSeparator());
		sb.append("action=" + action);
		sb.append(System.lineSeparator());
		sb.append("trigger="+trigger+"]");
		sb.append(System.lineSeparator());
		return sb.toString();
	}

}
