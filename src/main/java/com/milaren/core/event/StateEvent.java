package com.milaren.core.event;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.StateControl;
import com.milaren.core.state.StateElement;
import com.milaren.core.state.StateValueSet;
import com.milaren.core.state.StateVar;
import com.milaren.util.Selectable;

import java.util.EventObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The EventObject source is the StateElement that was passed in; getControl() returns that same
 * object only for variables and controls.
 */
public class StateEvent extends EventObject {

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.event.StateEvent");

	public static enum StateEventType {VALUE_CHANGE, STATUS_CHANGE, ILLEGAL_CHANGE, INVALID_CHANGE, CONSTRAINT_FAILED} 
	public static enum StateEventSourceType { UNKNOWN, VARIABLE, CONTROL, RULESYSTEM, CONSTRAINT }

	private final StateEventType eventtype;
	private final StateEventSourceType sourcetype;
	private final BaseComponent holder;
	private final StateControl control;
	private final String message;

	/** Constructor
	 *  sets up the private finals for this class.
	 */
	public StateEvent(BaseComponent holder, StateElement control, 
			StateEventType type, String message) {
		// EventObject rejects a null source with IllegalArgumentException, so control must not be
		// null.
		super(control); //EventObject constructor
		this.holder = holder;
		this.eventtype = type;
		// Constraint and unknown element types still produce an event, but with a null control and
		// a logged error.
		switch (control.getElementType()) {
		case ET_VAR : 
			this.sourcetype = StateEventSourceType.VARIABLE;
			// Assumes that elements of type ET_VAR and ET_CONTROL also implement StateControl.
			this.control = (StateControl) control;
			break;
		case ET_CONTROL: 
			this.sourcetype = StateEventSourceType.CONTROL;
			this.control = (StateControl) control;
			break;
		case ET_CONSTRAINT:
			this.sourcetype = StateEventSourceType.CONSTRAINT;
			this.control = null;
			logger.error("Constraints sourcetype not supported yet : {}", control);
			break;
		default:
			this.sourcetype = StateEventSourceType.UNKNOWN;
			this.control = null;
			logger.error("non-supported sourcetype : {}", control);
		}

		this.message = message;
	}

	/**
	 *  return the component holding this StateEventGenerator
	 */
	public final BaseComponent getComponent() {
		return holder;
	}

	/** 
	 * return the control or variable that caused this event, or null
	 * when the source is not a variable or control.
	 */
	public final StateControl getControl() {
		return control;
	}

	/**
	 *  return eventtype.
	 */
	public StateEventType getEventType() {
		return eventtype;
	}

	/** returns the message of this StateEvent
	 * 
	 * @return the message of this StateEvent.
	 */
	public String getMessage() {
		return message;
	}

	/** returns the sourcetype of this StateEvent.
	 * 
	 * @return the sourcetype of this StateEvent.
	 */
	public StateEventSourceType getSourceType() {
		return sourcetype;
	}

	/** creates a message for an event on 'var': the full ID of var,
	 * or a default text when var is null.
	 */
	public static String createMessage(int request, StateVar var, Selectable curvalue, StateValueSet options) {
		String result = "No message created";
		if (var != null) {
			return var.getFullID();
		}
		return result;
	}

	@Override /* overriden to eliminate non-necessary text.*/
	public String toString() {
		return "StateEvent("+message+" " + eventtype+")";
	}
}
