/*
 * Common base for visual variables: each binds a state variable to one VisualEffect and hands it
 * the current value on a change or on none. When the effect reports isConstraint, a listener is
 * registered so edits from the visual side flow back into the state as user values.
 */
package com.milaren.visual.state;

import com.milaren.core.api.StateValue;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVector;
import com.milaren.core.state.ValueStatus;
import com.milaren.visual.VisualChangeListener;
import com.milaren.visual.state.effect.VisualEffect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * user specified constraints on the visual appearance of this node minimum
 * duplication - common base class
 * 
 *
 */
public abstract class VisualVar extends StateVar {

	private final static Logger logger = LoggerFactory.getLogger(VisualVar.class.getName());

	/**
	 * holds the effect(s) which this visual variable has on one or more nodes
	 * in the visual scene graph
	 */
	private final VisualEffect	effect;
	
	VisualVar(StateVector owner, StateData vardata, VisualEffect effect) {
		super(owner, vardata);
		this.effect = effect;
		setCanBeNone(false);

		if (effect.isConstraint()) {
			setupVisualConstraint();
		}
	}

	private void setupVisualConstraint() {
		VisualChangeListener listener = new VisualChangeListener() {

			@Override
			public void valuechanged(String value) {
				// Incoming text is looked up in this variable's domain; a string not in the domain
				// is logged and dropped without touching the state.
				StateValue statevalue = getDomainObject().findValue(value);
				if (statevalue == null) {
					logger.error("valueChanged - The value '{}' is not part of the domain '{}'", value, getDomainObject());
					return;
				}
				logger.debug("valueChanged - translated value '{}', to {}", value, statevalue);
				boolean ok = true;
				// Legal and illegal values take the same path into setValueInternal; legality only
				// decides whether an error is logged first.
				if (isLegalValue(statevalue)) {
					logger.debug("valueChanged - setting value '{}', on {}", value, this);
					ok = setValueInternal(statevalue, ValueStatus.USER, StateConstants.ConstraintType.VISUAL);
				}
				else {
					logger.error("TEST ERROR - the value '{}' is not legal on {}. Attempting anyway", value + "/" + statevalue,
							this);
					ok = setValueInternal(statevalue, ValueStatus.USER, StateConstants.ConstraintType.VISUAL);
				}
			}
		};

		effect.observeChange(listener);
	}

	@Override
	public boolean processChange() {
		boolean ok = effect.processChange(getValue());
		return ok;
	}

	/**
	 * set variable to none
	 */
	@Override
	public boolean processNone() {
		// Like processChange, the effect gets whatever getValue now returns and decides for itself
		// how to show it.
		boolean ok = effect.processChange(getValue());
		return ok;
	}
	
}
