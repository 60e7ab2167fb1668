/*
 * Makes a per-component state variable mirror a source variable. One shared mirror constraint,
 * built once in the constructor with intersect-legals enabled, is attached to the target variable
 * each subclass selects. establish records that target as constraint data so unestablish can
 * detach from the same variable later.
 */
package com.milaren.core.frame.rack.behaviors.constraints;

import com.google.common.base.MoreObjects;
import com.milaren.core.ComponentState;
import com.milaren.core.proto.ConstraintData;
import com.milaren.core.state.MirrorConstraint;
import com.milaren.core.state.RuleSystemHandler;
import com.milaren.core.state.StateVar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRackMirrorConstraint extends AbstractConstraint {
	private static final Logger logger = LoggerFactory
			.getLogger(AbstractRackMirrorConstraint.class);

	private MirrorConstraint constraint;
	private StateVar source;

	public AbstractRackMirrorConstraint(StateVar source) {
		super();

		this.source = source;

		ConstraintData data = buildConstraintData();
		this.constraint = RuleSystemHandler.createMirrorConstraint(source, data);
	}

	@Override
	public void unestablish(ComponentState comp) {
		// The target must be read before super.unestablish, which removes the stored entry.
		StateVar target = (StateVar) getConstraintData(comp);

		super.unestablish(comp);

		if (target == null) {
			logger.warn("stateVar is null for the component {}", comp);
			return;
		}

		target.removeConstraint(constraint);
	}

	@Override
	public void establish(ComponentState comp) {
		// If no target is found, the component stays recorded with null data, and unestablish
		// later logs the same warning instead of detaching.
		super.establish(comp);

		StateVar target = getTargetStateVar(comp);

		if (target == null) {
			logger.warn("stateVar is null for the component {}", comp);
			return;
		}

		setConstraintData(comp, target);

		target.addConstraint(constraint);
	}

	private ConstraintData buildConstraintData() {
		ConstraintData data = new ConstraintData();
		data.setIntersectLegals(true);
		return data;
	}

	/**
	 * Chooses the variable on the given component that receives the mirror constraint; null makes
	 * establish skip it.
	 */
	public abstract StateVar getTargetStateVar(ComponentState comp);

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("source", source.getID())
				.toString();
	}
}
