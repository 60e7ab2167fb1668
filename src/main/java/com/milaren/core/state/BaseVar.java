package com.milaren.core.state;

import com.milaren.core.api.StateValue;
import com.milaren.core.constants.ControlType;
import com.milaren.core.event.StateEvent;
import com.milaren.core.messagesystem.MessageCollection;
import com.milaren.core.proto.StateData;
import com.milaren.core.saveload.loadmessagesystem.LMValueOutOfDomain;
import com.milaren.core.state.domain.StateDomain;
import com.milaren.core.state.value.StateValueFactory;
import com.milaren.util.debug.DebugController;
import com.milaren.visual.state.effect.StateVarEffect;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BaseVar is the basic close-to-data class which binds a value to its controller
 * <p>
 * Also closely related to domain and valuestatus
 * <p>
 * Most commands here deals with values - including setting values and manipulate them in different ways.
 *
 */
public abstract class BaseVar extends BaseControl
{
	private static final Logger logger = LoggerFactory.getLogger(BaseVar.class.getName());
	
	
	// The value variable
	private StateValue myValue = NOT_SET;
	
	// Constants used for a starting configuration of the state vector 
	public static final StateValue NOT_SET = StateValueFactory.string("Not Set");
	public static final StateValue NA = StateValueFactory.string("Not Applicable");
	
	/** The element type is always ET_VAR for engine objects derived from this type */
	@Override
	public final StateConstants.ElementType getElementType()
	{
		return StateConstants.ElementType.ET_VAR;
	}
	
	private final StateConstants.VarType varType;
	
	/** The variable type of this variable */
	public final StateConstants.VarType getVarType()
	{
		return varType;
	}
	
	private final boolean isPublic;
	
	/** Whether this variable desires to be in a public or private state vector */
	protected final boolean isPublic()
	{
		return isPublic;
	}
	
	/** Variable type is DIRECTVAR : ControlType DIRECTVAR*/
	@Override
	public ControlType getControlType()
	{
		return ControlType.DIRECTVAR;
	}
	
	/** This variable is a dummy variable or not - which simply means that it is not in any useful
	 * sense to be regarded as a variable. Always false here.
	 */
	public boolean isDummyVariable()
	{
		return false;
	}
	
	
	/** Purpose used when neither a fixed purpose nor a modeled purpose is set */
	public static final int DEFAULT_PURPOSE = 3;

	/**
	 * returns the purpose of the control. This can be fixed because of the type of variable that it is (or because we do
	 * not wish the modeler to be able to change it) or set in the model.
	 */
	public int getPurpose()
	{
		// A fixed purpose always wins over the modeled one. A modeled purpose that differs only
		// logs an error and is ignored: fixed 2 with modeled 5 returns 2.
		if (getFixedPurpose() != 0)
		{
			if ((getData().getPurpose() != 0) && (getData().getPurpose() != getFixedPurpose()))
				logger.error("'purpose mismatch'. Modeler has set a purpose different than the one fixed for this type of variable : {}", this);
			return getFixedPurpose();
		}
		// 0 means "not set" in the model, so fixed 0 with modeled 0 gives DEFAULT_PURPOSE, which
		// is 3.
		if (getData().getPurpose() == 0)
			return DEFAULT_PURPOSE;
		return getData().getPurpose();
	}

	/** Override to fix the purpose. 0 means the purpose can be chosen from the model */
	protected int getFixedPurpose()
	{
		return 0;
	}

	// Variable constants initiated at on creation time
	private boolean canBeNone;
	
	/**
	 * Returns whether this variable could have no value
	 */
	protected final boolean canBeNone()
	{
		return canBeNone;
	}
	
	/**
	 * Returns whether this variable could be unassigned the value
	 */
	protected final boolean canUnassign()
	{
		// Read from the data object on every call, unlike canBeNone, which is copied once in the
		// constructor.
		return getData().canUnassign;
	}
	
	/**
	 * The domain captures canBeNone when it is created, so this only affects the domain if it is
	 * called before initDomain.
	 */
	protected final void setCanBeNone(boolean flag)
	{
		canBeNone = flag;
	}
	
	// Valuestatus
	private StateDomain domain = null;
	private ValueStatus valueStatus = ValueStatus.UNKNOWN;

	/**
	 * returns the current value status
	 */
	@Override
	public final ValueStatus getValueStatus()
	{
		return valueStatus;
	}

	/**
	 * sets the current value status and sends a status change event if it changed
	 */
	protected void setValueStatus(ValueStatus status)
	{
		// API
		if (valueStatus != status)
		{
			// Assigned before the event is sent so that listeners reading getValueStatus see the
			// new status. No event is sent when the status is unchanged.
			valueStatus = status;
			logger.trace(DebugController.MARK, "valueStatus of {} changed to {}", getID(), status);
			sendAPIStateEvent(StateEvent.StateEventType.STATUS_CHANGE, "Status changed to " + status);
		}
		valueStatus = status;
	}

	/**
	 * Returns whether the value status is USER
	 */
	public boolean isUserSet()
	{
		return valueStatus == ValueStatus.USER;
	}

	/**
	 * Marks this variable as a template by setting its value status to TEMPLATE
	 */
	public final void markAsTemplate()
	{
		setValueStatus(ValueStatus.TEMPLATE);
	}

	/**
	 * Internally for loading a saved file
	 */
	public void loadValueStatus(ValueStatus status)
	{
		setValueStatus(status);
	}

	private boolean isIllegal = false;
	
	/**
	 * Returns whether this variable is in a configuration which is illegal/impossible/unrealistic.
	 * */
	@Override
	public boolean isIllegal()
	{
		return isIllegal;
	}
	
	/**
	 * Sets the illegal flag and sends an event if it changed
	 */
	protected final void setIllegal(boolean flag)
	{
		// Setting the same flag again returns early and sends no ILLEGAL_CHANGE event.
		boolean already = isIllegal == flag;
		if (already)
		{
			logger.trace("Already {}legal on {}", flag ? "il" : "", this);
			return;
		}
		// This reads the old flag, so it must stay before the assignment below.
		if (isIllegal)
			logger.debug(DebugController.NOTE, "set to legal again on {}", this);
		else
			logger.debug(DebugController.NOTE, "set to illegal on {}", this);
		// Assigned before the event so that the event text and listeners carry the new value.
		isIllegal = flag;
		//API
		super.sendAPIStateEvent(StateEvent.StateEventType.ILLEGAL_CHANGE, "Variable has become illegal=" + isIllegal);
	}

	private boolean invalid = false;
	private Constraint invalid_source = null;
	
	/**
	 * Returns whether this variable entered the valuation in an invalid configuration
	 */
	public boolean invalid()
	{
		return invalid;
	}

	@Override
	public boolean isInvalid()
	{
		return invalid;
	}

	/**
	 * Sets the invalid flag, remembering the constraint that invalidated this variable
	 */
	public final void invalidate(boolean flag, Constraint source)
	{
		// Repeating the current flag is ignored. A second invalidation therefore keeps the first
		// source.
		if (invalid == flag)
			return;
		if (flag)
		{
			logger.debug(DebugController.NOTE, "set to invalid {} from {}", this, source);
			invalid_source = source;
		}
		else
		{
			logger.debug(DebugController.NOTE, "set to valid {} from {}", this, source);
			// Validation by a different source only warns. The flag is still cleared and the
			// source forgotten.
			if (invalid_source != source)
				logger.warn("validated by another object than invalidate - Was {}", invalid_source);
			invalid_source = null;
		}
		invalid = flag;
		//API
		super.sendAPIStateEvent(StateEvent.StateEventType.INVALID_CHANGE, "Variable has become invalid=" + invalid);
	}
	
	/**
	 * varType, canBeNone and isPublic are copied from data here. Later changes to data do not
	 * reach these fields.
	 */
	public BaseVar(StateVector state, StateData data)
	{
		super(state, data);
		this.varType = data.varType;
		this.canBeNone = data.canBeNone;
		this.isPublic = data.isPublic;
	}

	/**
	 * cleans up the Control
	 */
	@Override
	public void cleanUp()
	{
		// After this, getDomainObject returns null while the holder resets or deletes. Otherwise
		// it rebuilds the domain lazily.
		domain = null;
		super.cleanUp();
	}

	/**
	 * Will construct the domain of this variable and assign it to domain
	 */
	final void initDomain()
	{
		// Built only once. Later calls keep the existing domain until cleanUp clears it.
		if (domain == null)
			domain = StateDomain.createDomain(getData().getDomain(), this, canBeNone(), getData().canUnassign);
	}

	/**
	 * This is the access to the domain of the variable - NOT to the value.
	 */
	@Override
	public final StateDomain getDomainObject()
	{
		if (domain == null)
		{
			// Callers must handle null here, since no domain is rebuilt for a holder that is being
			// torn down.
			if (getHolder().isResetting() || getHolder().isDeleting())
			{
				logger.warn("called while component is deleting / resetting : {}", this);
				return null;
			}
			logger.trace(DebugController.TEST, "DEV WARNING - called before variable has been initialized : {}", this);
			initDomain();
		}
		return domain;
	}

	/**
	 * shortcut to isInDomain without the intermediate domain call.
	 */
	public boolean isInDomain(StateValue value)
	{
		// Uses the field directly without lazy initialization, so initDomain must already have
		// run.
		return domain.isInDomain(value);
	}

	/**
	 * Returns the domains list related to this variable.
	 */
	@Override
	public final List<StateValue> getDomain()
	{
		return getDomainObject().getList();
	}

	/*
	 * METHODS RELATED TO THE VISUAL
	 */

	/**
	 * returns the controller of this variable, initiating it first if needed. Defaults to this if no controller is set
	 */
	public BaseControl getControl()
	{
		if (!isInitiated())
		{
			logger.error("getControl called on non-init'ed : {}", getID());
			try
			{
				// Init failures are only logged. The method still goes on to return a controller.
				init();
			}
			catch (Exception e)
			{
				logger.error("getControl.init : " + this, e);
			}
		}
		// Falls back to this variable itself, so after the first call getController is not null.
		if (super.getController() == null)
			setController(this);
		return super.getController();
	}

	
	/**
	 * not to be used in vars - use updateControl instead
	 */
	@Override
	public void update()
	{
		logger.error("should not be called");
	}
	
	/**
	 * not to be used - use reinitControl instead.
	 */
	@Override
	public void reinit()
	{
		logger.error("should not be called");
	}
	
	@Override
	public void updateValue()
	{
		logger.error("should not be called");
	}
	
	/**
	 * reinits the controller - if it has one and it is not this
	 */
	protected void reinitControl()
	{
		// Skipping this avoids calling this class's reinit, which only logs an error. The same
		// applies to update below.
		if (getController() != null && getController() != this)
			getController().reinit();
	}

	/**
	 * updates the controller if it has one and it is not this
	 */
	public void updateControl()
	{
		BaseControl cont = getController();
		if (cont != null && cont != this)
			cont.update();
	}
	
	@Override
	public void setActive(boolean flag)
	{
		if (isInitiated() && getController() != null)
		{
			// When the controller is this, the call goes to super. Calling
			// getController().setActive would re-enter this method.
			if (getController() == this)
				super.setActive(flag);
			else
				getController().setActive(flag);
			return;
		}
		// Before init or without a controller the call is dropped. Only activation is reported.
		if (flag)
			logger.warn("setActive called too early on {}", this);
	}
	
	/**
	 * When a StateListener is registered here, it will be notified about changes in this variable.
	 * Make sure to remove listeners when closing to avoid memory leaks.
	 */
	@Override
	public void addStateListener(StateListener listener)
	{
		super.addListener(listener);
	}
	
	@Override
	public void removeStateListener(StateListener listener)
	{
		super.removeListener(listener);
	}
	
	/*
	 *  SET VALUE RELATED METHODS
	 */
	
	/**
	 * Will request rules for a valuation with a new value.
	 */
	protected abstract boolean setValueInternal(StateValue value, boolean initiatedByCalculation,
			boolean initiatedByConstraint, ValueStatus valuationStatus, StateConstants.ConstraintType sourceType);

	/**
	 * Will request rules for a valuation with a new value.
	 */
	public final boolean setValueInternal(StateValue value, ValueStatus valuationStatus, StateConstants.ConstraintType sourceType)
	{
		// Every value set through this overload passes true for both initiatedByCalculation and
		// initiatedByConstraint.
		return setValueInternal(value, true, true, valuationStatus, sourceType);
	}

	/**
	 * IMPORTANT : set all values and statuses of the members and nothing more
	 * 
	 * ONLY USED WHEN THE VALUATION HAS BEEN OBTAINED THROUGH setValueInternal
	 */
	final void updateValueMembers(StateValue value, ValueStatus valuationStatus)
	{
		// The value is stored before the status so that listeners of the STATUS_CHANGE event see
		// the new value.
		this.myValue = value;
		setValueStatus(valuationStatus);
	}

	/*
	 *  + VISUAL CONTROL METHODS
	 */

	/**
	 * A list of effects for this variable which are notified when the value changes. Effects are never removed,
	 * so keep this in mind to avoid memory leaks.
	 */
	private List<StateVarEffect> effects = new ArrayList<StateVarEffect>();

	/**
	 * Will add an effect to this variable. Will not and can not be removed at the moment.
	 */
	public void addVisualEffect(StateVarEffect effect)
	{
		// No duplicate check. An effect added twice is notified twice per change.
		effects.add(effect);
	}

	/**
	 * Notifies all effects on this variable of the current value.
	 */
	void processEffects()
	{
		for (StateVarEffect effect : effects)
			effect.processChange(getValue());
	}

	/**
	 * This is the access to the value of the variable - NOT to the domain.
	 */
	@Override
	public final StateValue getValue()
	{
		return myValue;
	}

	/*
	 * Actual shortcut to valuation section
	 */

	/**
	 * returns whether this variable are in valuation with no value by some reason.
	 */
	@Override
	public boolean isNone()
	{
		// Compares by reference, so only these exact sentinel instances count as none, not a value
		// with the same text.
		return myValue == null || myValue == NONE || myValue == NOT_SET || myValue == NA;
	}

	/**
	 * to be used when we set a value from a group
	 */
	public boolean setValueGroup(StateValue value)
	{
		// Only the ID of the given value is used. It is looked up again in this domain and fails
		// if absent.
		return setValue(value.getID(), ValueStatus.GROUP);
	}

	/**
	 * to be used when we set a value in the startup phase. Typically from a default value
	 */
	public boolean setValueAsInit(StateValue value)
	{
		return setValue(value.getID(), ValueStatus.INIT);
	}

	/**
	 * Sets a value from the completer with the given value status
	 */
	public boolean setValueFromCompleter(String value, ValueStatus valuestatus)
	{
		// Requires initDomain to have run. An unknown value returns false and leaves the current
		// value unchanged.
		StateValue newvalue = domain.findValue(value);
		if (newvalue == null)
		{
			logger.error("called with a value not in the domain : {}. On variable {}", value, this);
			return false;
		}
		return setValueInternal(newvalue, valuestatus, StateConstants.ConstraintType.COMPLETER);
	}

	/**
	 * Public method for setting the value from the perspective of the user.
	 */
	@Override
	public final boolean setValue(StateValue value)
	{
		// Null unsets the value and reports success.
		if (checkNull(value))
			return true;
		return setValue(value.getID());
	}
	
	/**
	 * Unsets the value if the given value is null and returns whether it was null
	 */
	private boolean checkNull(Object value)
	{
		if (value == null)
		{
			logger.error("DO NOT USE NULL AS VALUE : {}", this);
			unsetValue();
			return true;
		}
		return false;
	}
	
	/**
	 * Public method for setting the value from the perspective of the user.
	 */
	@Override
	public final boolean setValue(String value)
	{
		if (checkNull(value))
			return true;
		logger.info(DebugController.KEYIN, "Variable {} set by user with value : {}", this, value);
		boolean succes = setValue(value, ValueStatus.USER);
		if (!succes)
		{
			logger.info(DebugController.KEYOUT, "User attempted at setting the value '{}' was refused on variable {}", value, this);
			return false;
		}
		logger.info(DebugController.KEYOUT, "User succesfully set variable {}", this);
		return true;
	}

	/**
	 * Use setValue() instead. This is the system-way.
	 */
	private boolean setValue(String value, ValueStatus status)
	{
		// Requires an initialized domain. An unknown value is only logged and returns false.
		StateValue newvalue = domain.findValue(value);
		if (newvalue == null)
		{
			logger.error("called with a value not in the domain : {}", value);
			return false;
		}
		return setValueInternal(newvalue, status, StateConstants.ConstraintType.SYSTEM);
	}

	/**
	 * Loads this variable with the indicated valuation. Equivalent to public setValue(value) - save for the fact
	 * that you can specify the value status. Values not in the domain are reported to the message log, unless the
	 * domain is dynamic, in which case the first domain value is used.
	 */
	public boolean loadValue(String value, ValueStatus setStatus, MessageCollection messagelog)
	{
		if (checkNull(value))
			return true;
		logger.trace(DebugController.MARK, "loadValue called with : {}", value);
		StateValue newvalue = null;
		// The value is looked up only when isInDomain confirms it.
		if (domain.isInDomain(value))
			newvalue = domain.findValue(value);
		if (newvalue == null)
		{
			if (!this.hasDynamicDomain())
			{
				// For a fixed domain the problem goes to the message log, false is returned and
				// the value is left untouched.
				LMValueOutOfDomain error = new LMValueOutOfDomain(value, this);
				messagelog.add(error);
				return false;
			}
			// Takes the first value of the domain list, which therefore must hold at least one
			// value.
			newvalue = getDomain().iterator().next();
			logger.warn("loadValue.dynamic domain - called with a value not yet in the domain. Setting {}", newvalue);
		}
		
		return setValueInternal(newvalue, setStatus, StateConstants.ConstraintType.SYSTEM);
	}

	/**
	 * Simply returns "Variable name. (Value : myvalue)" or "Variable name. (Value : null)" if valuation is not set 
	 */
	@Override
	public String toString()
	{
		StateValue value = getValue();
		StringBuilder sb = new StringBuilder();
		sb.append("Variable ");
		sb.append(getFullID());
		sb.append(". (Value : ");
		sb.append(value == null ? "null" : value.getID()).append(')');
		return sb.toString();
	}

}
