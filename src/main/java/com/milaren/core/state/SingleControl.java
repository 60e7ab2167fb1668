/*
 * Implements a control that holds one link to another control or variable and forwards value,
 * legality, domain, status and listener calls to it. The link is set with setControllee, which
 * also turns the control, and its controller, active or inactive. When the link changes after
 * initialisation, setControllee runs init again. init deactivates the control when there is no
 * link or when the linked object is inactive, initialises a linked plain control first, and takes
 * over its value type when its own is invalid. While inactive, the value and status forwarding
 * methods log an error and return a fallback instead of touching the link.
 */
package com.milaren.core.state;

import com.milaren.core.api.StateValue;
import com.milaren.core.constants.ControlType;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.domain.StateDomain;
import com.milaren.util.debug.DebugController;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a Control left (input) side of a control relationship.
 */
public abstract class SingleControl extends BaseControl
{
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.SingleControl");

	/** The controllee. */
	private BaseControl myvar;

	
	/**
	 * base constructor. 
	 * 
	 * @param state
	 * @param se
	 */
	public SingleControl(StateVector state, StateData se) {
		super(state, se);
	}

	@Override
	public boolean isActive() {
		return super.isActive();
	}

	/**
	 * a controlled variable or post-chain-control is potentially
	 * the controllee of a control.
	 * 
	 * return null if no link yet.
	 * @return the controllee
	 */
	public final BaseControl getControllee() {
		return myvar;
	}

	@Override
	public ControlType getControlType() {
		return ControlType.STANDARD;
	}


	
	/**
	 * found the controllee variable. this must be set
	 * during Components('s) annotation phase.
	 * 
	 * @param controllee the controllee
	 */
	public final void setControllee(BaseControl controllee) {
		// The link is stored before the active flag changes, so isActive and the later reinit
		// already see the new controllee.
		myvar = controllee;
		if (controllee == null) {
			// An active control losing its link is deactivated and returns at once, skipping
			// reinit; an already inactive one falls through to the reinit check.
			if (isActive()) {
				super.setActive(false);
				return;
			}

		} else {

			if (!isActive()) {
				super.setActive(true);
				// Gaining a link on an inactive control also activates its controller, if there is
				// one; an already active control leaves the controller as it is.
				if (getController() != null) {
					getController().setActive(true);
				}

			}
		}

		// A link set after init, as in chains of controls, needs init to run again so the value
		// type and active state follow the new controllee.
		if (isInitiated()) {
			logger.trace(DebugController.TEST, "setControllee called after init. Possibly chaining situation : {}", this);
			reinit();
		}

	}

	@Override
	protected void init() {
		super.init();
		if (getControllee() == null) {
			logger.warn("no controllee found yet. This may be the PROTOTYPE 'chaincontrol' setup : {}", this);
			super.setActive(false);
			return;
		}

		// Direct variables and components are skipped here; any other controllee that has not run
		// init yet is initialised first, so its value type is ready to be copied below.
		if (getControllee().getControlType() != ControlType.DIRECTVAR
				&& getControllee().getControlType() != ControlType.COMPONENT
				&& !getControllee().isInitiated()) {
			logger.trace(DebugController.MARK, "controlling another control which has not been initialized yet : {} and {}", this, getControllee());
			getControllee().init();
		}

		// Only an invalid own value type is replaced; a valid one set earlier is kept even if it
		// differs from the controllee's.
		if (!getValueType().isValid()) {
			
			logger.trace(DebugController.TEST, "id={} - overwritting valuetype '{}' with : {}",getID(), getValueType(), getControllee().getValueType());
			super.setValueType(getControllee().getValueType());
		}
		
		// Inactivity propagates up a chain: a control over an inactive controllee is itself made
		// inactive.
		if (!getControllee().isActive()) {
			setActive(false);
		}

	}

	@Override
	public boolean setValue(StateValue value) {
		if (!isActive()) {
			logger.error("operated on a null variable : {}", this);
			return false;
		}
		// The controlling flag is raised only for the duration of the forwarded write and lowered
		// after it returns.
		controlling = true;
		boolean flag = myvar.setValue(value);
		controlling = false;
		return flag;
	}


	@Override
	public boolean setValue(String value) {
		if (!isActive()) {
			logger.error("operated on a null variable : {}", this);
			return false;
		}
		controlling = true;
		boolean flag = myvar.setValue(value);
		controlling = false;
		return flag;
	}

	@Override
	public StateValue getValue() {
		if (!isActive()) {
			logger.error("operated on a null variable : {}", this);
			// Inactive controls report NOT_APPLICABLE here, while getLegalValues and
			// getDomainObject return null in the same case.
			return StateValue.NOT_APPLICABLE;
		}

		return myvar.getValue();
	}


	@Override
	public void unsetValue() {
		if (!isActive()) {
			logger.error("operated on a null variable : {}", this);
			return;
		}
		controlling = true;
		myvar.unsetValue();
		controlling = false;
	}


	@Override
	public void resetValue() {
		if (!isActive()) {
			logger.error("operated on a null variable : {}", this);
			return;
		}
		controlling = true;
		myvar.resetValue();
		controlling = false;
	}

	@Override
	public List<StateValue> getLegalValues() {

		if (!isActive()) {
			logger.error("operated on a null variable : {}", this);
			return null;
		}

		return myvar.getLegalValues();
	}


	public StateValueSet getLegalValueObject() {

		if (!isActive()) {
			logger.error("operated on a null variable : {}", this);
			return null;
		}

		// Walks down a chain of controls until it reaches a StateVar; any other kind of controllee
		// yields null.
		if (myvar instanceof StateVar) {
			return ((StateVar) myvar).getLegalValueObject();
		} else 	if (myvar instanceof SingleControl) {
			return ((SingleControl) myvar).getLegalValueObject();
		}

		logger.error("'controllee' does not support this operation : {}", myvar);
		return null;
	}

	/**
	 * Follows the same chain walk as getLegalValueObject but does not check the active flag; a
	 * null or non-StateVar end of chain gives false.
	 */
	public boolean supportLegalValueObject() {
		if (myvar instanceof StateVar) {
			return true;
		} else 	if (myvar instanceof SingleControl) {
			return ((SingleControl) myvar).supportLegalValueObject();
		}
		return false;

	}

	@Override
	public List<StateValue> getDomain() {
		StateDomain dom = getDomainObject();
		// An inactive control gets null from getDomainObject and so returns an empty list here
		// instead of null.
		if (dom != null) return dom.getList();
		return Collections.emptyList();		
	}

	@Override
	public StateDomain getDomainObject() {
		if (!isActive()) {
			logger.error("operated on a null variable : {}", this);
			return null;
		}
	
		return myvar.getDomainObject();
	}

	@Override
	public boolean isNone() {
		if (!isActive()) {
			logger.error("operated on a null variable : {}", this);
			return false;
		}
		return myvar.isNone();
	}

	@Override
	public ValueStatus getValueStatus() {
		if (!isActive()) {
			logger.error("operated on a null variable : {}", this);
			// An inactive control reports SYSTEM as its status.
			return ValueStatus.SYSTEM;
		}
		return myvar.getValueStatus();
	}


	@Override
	public boolean isIllegal() {
		if (!isActive()) {
			logger.error("operated on a null variable : {}", this);
			return false;
		}
		return myvar.isIllegal();
	}

	@Override
	public boolean isInvalid() {
		if (!isActive()) {
			logger.error("operated on a null variable : {}", this);
			return false;
		}
		return myvar.isInvalid();
	}


	/**
	 * Left empty: the value is read from the controllee on each getValue call.
	 */
	@Override
	public void updateValue() {
		
	}


	@Override
	public void addStateListener(StateListener listener) {
		if (listener == null) {
			logger.error("called with null listener on : {}", this);
			return;
		}

		// Listeners are registered on the controllee itself; this checks only for a missing link,
		// not the active flag.
		if (myvar == null) {
			logger.warn("addStateListener: Controllee was null : {}", this);
			return;
		}

		myvar.addStateListener(listener);
	}

	@Override
	public void removeStateListener(StateListener listener) {
		if (listener == null) {
			logger.error("called with null listener on : {}", this);
			return;
		}

		if (myvar == null) {
			logger.warn("removeStateListener: Controllee was null : {}", this);
			return;
		}

		myvar.removeStateListener(listener);
	}


	@Override
	public String toString() {
		// Three forms: with a link, active without a link, and inactive.
		if (myvar != null) {
			return "Control of " + myvar;
		}
		if (isActive()) {
			return "Control of null - " + getID();
		}
		return "Inactive control - " + getID();
	}

}
