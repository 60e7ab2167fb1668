/*
 * For each component it is established on, registers a new behavior that pairs a fully-contained
 * range condition, relative to the component's right border, with an AssociateConstraint sourced
 * at that component. setRackController must run first, because it caches the behavior manager that
 * establish and unestablish use.
 */
package com.milaren.core.frame.rack.behaviors.constraints;

import com.milaren.core.ComponentState;
import com.milaren.core.frame.rack.RackController;
import com.milaren.core.frame.rack.behaviors.BehaviorManager;
import com.milaren.core.frame.rack.behaviors.Border;
import com.milaren.core.frame.rack.behaviors.ConstraintRackBehavior;
import com.milaren.core.frame.rack.behaviors.conditions.AbstractRangeCondition;
import com.milaren.core.frame.rack.behaviors.conditions.RelativeRangeCondition;

public class CreateBehaviorConstraint implements IConstraint {
	private RackController rackController;
	private BehaviorManager behaviorManager;
	
	@Override
	public void setRackController(RackController ctr) {
		this.rackController = ctr;
		this.behaviorManager = rackController.getBehaviorManager();
	}

	@Override
	public void establish(ComponentState comp) {
		ConstraintRackBehavior b = createBehavior(comp);
		
		behaviorManager.addBehavior(b, getId(comp));
	}

	@Override
	public void unestablish(ComponentState comp) {
		behaviorManager.removeBehaviors(getId(comp));
	}
	
	/**
	 * The key is built from the hex hash codes of this constraint and the component. The same pair
	 * therefore gives the same key for add and remove, while another constraint instance on the
	 * same component gets a different key.
	 */
	public String getId(ComponentState comp) {
		return "behavior=" + Integer.toHexString(this.hashCode()) +
				",comp=" + Integer.toHexString(comp.hashCode());
	}

	private ConstraintRackBehavior createBehavior(ComponentState comp) {
		RelativeRangeCondition range = new RelativeRangeCondition(AbstractRangeCondition.RangeContainment.FULLY_CONTAINED, comp, Border.RIGHT);
		AssociateConstraint assoc = new AssociateConstraint(comp);
		ConstraintRackBehavior behavior = new ConstraintRackBehavior(range, assoc);
		return behavior;
	}
}
