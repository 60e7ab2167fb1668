package com.milaren.core.state;

import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateValue;
import com.milaren.core.proto.DomainData;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.domain.StateDomain;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A control variable relates to a certain activity that can be
 * performed on a ProductModel. Examples are to set a port value, to
 * make a slot appear or disappear or to set a static method to be
 * used in a cable length algorithm.
 *
 * <p/>
 * <p/>The control variable can also be used for presenting soft
 * domain values, for instance on the basis of tests or by an
 * interactive algorithm. The <i>behaviour of the control should then
 * be assigned as consisting of read system and a write user</i> as
 * in the Behaviour section below.
 *
 * <p/>Control variables are normally assumed to be the cause when
 * something happens in the ProductModel. A dependant variable (or
 * "controllee") should then change in response to changes in the
 * control variable. In other words, controllers are <i>always primary
 * variables</i>.
 *
 * <p/>Generally, a control variable is controlled by only one
 * constraint which is responsible for updating the variables value
 * when it is called from a controllee. A control constraint is thus
 * the inverse of a view constraint which modifies a dependant
 * variable.
 * <p/>
 * <p/>Updating values and updating the control has split into two
 * different methods called:<p><ul><li>updateValue()<li>
 * update()</ul><p> The method update() can be used for adjusting the
 * constraint that controlls the variable. This can be usefull when
 * the controlled variable needs to be updated before the others
 * during a postload.
 *
 * <p/>Functions and methods then call the method updateValue() on a
 * subclass to perform the new calculated assignment. Thereafter it is
 * asked whether the assignment is allowed when given a value as
 * argument. If so, the operation succeeds and the value is put into
 * the control. Otherwise nothing is done and the value is not
 * assigned. Operations should take samples before performing
 * assignments if backup should be made in case of failure.
 * <p/>
 * <p/> Methods updateValue() and isLegalValue() shall be
 * implemented, depending on the scope of the control.
 */
public abstract class BaseControl extends StateElement implements
		StateControl {

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.BaseControl");

	/*
	 * Traversal variables
	 */
	protected boolean controlling = false; // used during traversal only

	/*
	 * Information given from a controller
	 */
	private BaseControl controller = null;
	/**
	 * Controls start active. Only setActive changes this flag.
	 */
	private boolean active = true;

	/**
	 * CTREE_DEFAULT is the only negative value. getControlleeSetup returns it unless a subclass
	 * overrides it.
	 */
	public static final int CTREE_DEFAULT = -1; // direction not defined - the plug/port/default allegiance is used instead
	public static final int CTREE_NONE = 1;
	public static final int CTREE_ONE = 2;
	public static final int CTREE_MULTIPLE = 3;
	public static final int CTREE_UNKNOWN = 4;

	// ==================================== CONSTRUCTORS :

	/**
	 * Create a new control instance.
	 */
	public BaseControl(StateVector state, StateData se) {
		super(state, se);
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public boolean isLegalValue(String txtval) {
		// If there is no legal-value list, this falls back to the domain test, which accepts
		// everything when no domain is set.
		Collection<StateValue> legalvalues = getLegalValues();

		if (legalvalues == null) {
			logger.error("no legalvalues returned from : {}", this);

			return isInDomain(txtval);
		}
		StateValue value = getDomainObject().findValue(txtval);
		// A text that is not in the domain is passed to isInDomain instead of being rejected
		// outright.
		if (value == null) {
			logger.info("value '{}' not in the domain of : {}", txtval, this);
			return isInDomain(txtval);
		}
		// A value counts as legal only if the domain knows it and it is in the current legal set.
		return StateValueSet.isIn(value, legalvalues);
	}

	/**
	 * Set the active flag of the control. If the user does not wish the
	 * control/setter to act this flag can be modified. It is automatically
	 * set to true if the user makes a deliberate move on the control. This
	 * shall always be possible. Normally the flag is true.
	 *
	 * @param flag new value for the flag
	 */
	public void setActive(boolean flag) {
		active = flag;
		// Before initiation only the field changes. After initiation the state vector is told
		// about the change as well.
		if (isInitiated()) // @todo: if loading new templates during an ongoing session, the initiated flag doesn't exist
		{
			((StateVectorImpl) getStateVector()).setActive(this, flag);
		}
	}

	@Override
	public StateConstants.ElementType getElementType() {
		return StateConstants.ElementType.ET_CONTROL;
	}

	public final void setController(BaseControl ctr) {
		controller = ctr;
	}

	// ===================== RULE METHODS :

	protected final BaseControl getController() {
		return controller;
	}

	public void reinit() {
		// if the controllee lacks a constraint it is best to
		// ask it's controller for reinitialization
		if (controller != null) {
			// Without a controller, reinit does nothing.
			controller.reinit();
		}
	}

	/*
	 * Passes the update on to the controller, if any
	 */
	public void update() {
		// A control without a controller ignores update requests.
		if (controller == null) {
			return;
		}
		controller.update();
	}

	public abstract void updateValue();

	/**
	 * Sets the current value to null directly, bypassing all checks.
	 *
	 * <p>If the user has entered invalid values but the user has the right to
	 * fix the error, the variable may be set to null. In this case, the null
	 * value is a sign on a "dirty" (invalid) value.
	 *
	 * BaseControl has no implementation and logs an error.
	 */
	@Override
	public void unsetValue() {
		// The value stays unchanged here. Subclasses that allow unsetting must override this.
		logger.error("Tried to unset value on a control that had no implementation for doing so: " + this);
	}

	/**
	 * Resets a control back to default value bypassing all control checks. Each
	 * control can handle this differently, but since a difference of 0 and
	 * default is the same; a 0 value is just as correct as the default.
	 *
	 * Controls BaseControl logs error.
	 */
	@Override
	public void resetValue() {
		// The value stays unchanged here. Subclasses must override this to support a reset.
		logger.error("Tried to reset value on a control that had no implementation for doing so: {}", this);
	}


	// ===================== DOMAIN METHODS

	public abstract StateDomain getDomainObject();

	/**
	 * Get the domain value for a certain label. The label must represent one
	 * recognized domain value. It can be the symbolic or the textual
	 * representation.
	 *
	 * @param value the string label for the sought domain value
	 * @return a domain (and value) object, or null if no such value exists
	 *         in the domain
	 */
	public StateValue getDomainValue(String value) {
		// A missing domain gives null, the same result as a label that is not found. Callers
		// cannot tell the two apart.
		if (getDomainObject() == null) {
			logger.error("domain not present : {}", this);
			return null;
		}
		return getDomainObject().findValue(value);
	}

	// ======================== VALUE METHODS

	public final boolean hasDynamicDomain() {
		// A control without a domain is reported as dynamic.
		if (getDomainObject() == null) {
			logger.error("domain not present : {}", this);
			return true;
		}
		return getDomainObject().isDynamic();
	}

	public boolean hasDiscreteDomain() {
		// A control without a domain is reported as discrete.
		if (getDomainObject() == null) {
			logger.error("domain not present yet : {}", this);
			return true;
		}

		return getDomainObject().isDiscrete();
	}

	@Override
	public boolean isInDomain(String value) {
		// without a domain every value is accepted
		if (getDomainObject() == null) {
			logger.error("domain not assigned : {}", this);
			// Returning true keeps isLegalValue from rejecting values while no domain is assigned.
			return true;
		}
		return getDomainObject().isInDomain(value);
	}

	public int getControlleeSetup() {
		return CTREE_DEFAULT;
	}

	public DomainData getDefaultDomainData() {
		// Only boolean controls have a specific default domain. Every other type gets the
		// compliant default and a warning.
		if (getValueType() == StateConstants.ValueType.VAL_BOOLEAN) {
			return DomainData.DEFAULT_BOOLEAN_DOMAINDATA;
		} else {
			logger.warn("no default domain specified : {}", this);
			return DomainData.DEFAULT_COMPLIANT_DOMAINDATA;
		}
	}
}
