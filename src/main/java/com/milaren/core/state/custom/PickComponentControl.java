/*
 * Turns any set of this control into a pick of the component that its controlled role currently
 * holds. init disables the control when the controllee is not a role. Both setValue overloads
 * ignore their argument and run the same pick, which fails when the control is inactive or the
 * role holds no component.
 */
package com.milaren.core.state.custom;

import com.milaren.core.ComponentBase;
import com.milaren.core.api.Component;
import com.milaren.core.api.Role;
import com.milaren.core.api.StateValue;
import com.milaren.core.constants.ControlType;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.SingleControl;
import com.milaren.core.state.StateVector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks (selects) the component held by the controlled role when it is set
 * ("pickcomponent"). The set value itself is not used.
 */
public class PickComponentControl extends SingleControl {

	private static final Logger logger = LoggerFactory.getLogger(PickComponentControl.class);

	public PickComponentControl(StateVector state, StateData se) {
		super(state, se);
	}

	@Override
	public ControlType getControlType() {
		return ControlType.CUSTOM;
	}

	@Override
	public void init() {
		super.init();
		// A null controllee passes this check, so only a controllee of another type disables the
		// control here.
		if (getControllee() != null && !(getControllee() instanceof Role)) {
			logger.error("the controllee must be a role : {}", this);
			setActive(false);
		}
	}

	@Override
	public boolean setValue(StateValue value) {
		return pick();
	}

	@Override
	public boolean setValue(String value) {
		return pick();
	}

	private boolean pick() {
		if (!isActive()) {
			logger.error("operated on a null variable : {}", this);
			return false;
		}
		// The cast relies on init having disabled any control whose controllee is not a role.
		Component comp = ((Role)getControllee()).getComponentValue();
		if (comp == null) {
			logger.warn("no component to pick on : {}", this);
			return false;
		}
		((ComponentBase)comp).pick();
		return true;
	}
}
