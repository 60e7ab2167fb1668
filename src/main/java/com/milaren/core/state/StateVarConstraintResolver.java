package com.milaren.core.state;

import com.milaren.core.api.StateValue;
import com.milaren.core.frame.FrameConstraint;
import com.milaren.core.geometry.GeometricConstraintProxy;
import com.milaren.core.proto.ConstraintData;
import com.milaren.core.state.calculation.CalcConstraintProxy;
import com.milaren.core.state.calculation.CalculationConstraint;
import com.milaren.core.state.geometry.GeometricConstraint;
import com.milaren.core.state.logic.LogicConstraint;
import com.milaren.core.state.logic.LogicConstraintProxy;
import com.milaren.util.CollectionInitializer;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * The class containing the constraints of a variable.
 *
 */
class StateVarConstraintResolver {

	private static final Logger logger = LoggerFactory.getLogger(StateVarConstraintResolver.class.getName());

	private final StateVar myvar;
	/**
	 * The list starts as the immutable empty list, so adding to it directly would throw;
	 * addConstraintToList swaps in a list through CollectionInitializer.newIfEmpty first, and
	 * cleanUp puts the empty list back.
	 */
	private List<Constraint> constraints = Collections.emptyList();


	/**
	 * Every proxy starts as the shared NULL_CONSTRAINT sentinel and is compared by identity. A
	 * real proxy is created on first assignment and reset to the sentinel in cleanUp. Other
	 * methods call the proxies without null checks, so the sentinel is what stands for "no
	 * constraint".
	 */
	private ConstraintProxy<?> geoConstraintProxy = ConstraintProxy.NULL_CONSTRAINT;
	private ConstraintProxy<?> calcConstraintProxy = ConstraintProxy.NULL_CONSTRAINT;
	private ConstraintProxy<?> logicConstraintProxy = ConstraintProxy.NULL_CONSTRAINT;
	private ConstraintProxy<?> mirrorConstraintProxy = ConstraintProxy.NULL_CONSTRAINT;
	/**
	 * Holds the mirror whose source is this variable. Only one is kept; it is never put into
	 * mirrorConstraintProxy.
	 */
	private MirrorConstraint mirrorConstraintSource = null;
	/**
	 * Set when a constant arrives while the holder is loading; cleared in finishConstraints once
	 * the constant has been dealt with.
	 */
	private boolean constantPostponed = false;
	private StateValue constantConstraint = null;
	private FrameConstraint frameconstraint = null;
	private StateValueSet legalValues = null;
	private boolean legals_uptodate = false;

	StateVarConstraintResolver(final StateVar var) {
		super();
		this.myvar = var;
	}

	/**
	 * to allow sending change information events in case of a logic constraint
	 * @return true if there is a logic constraint
	 */
	public boolean isLogic() {
		return this.logicConstraintProxy != ConstraintProxy.NULL_CONSTRAINT;
	}

	/**
	 * Add a geometric constraint to this variable
	 * @param geocon the new geometric constraint
	 */
	public void setGeometricConstraint(final GeometricConstraint geocon) {
		if (geoConstraintProxy == ConstraintProxy.NULL_CONSTRAINT) {
			geoConstraintProxy = new GeometricConstraintProxy(myvar);
		}
		((GeometricConstraintProxy) geoConstraintProxy).assignConstraint(geocon);
	}

	/**
	 * remove a geometric constraint from this variable
	 * @param constraint a geometric constraint to be removed
	 */
	public void removeGeometricConstraint(final Constraint constraint) {
		if (geoConstraintProxy == ConstraintProxy.NULL_CONSTRAINT) {
			logger.error("constraint has already been removed : {}", this);
			return;
		}
		geoConstraintProxy.removeConstraint(constraint);
	}

	/**
	 * set the calculation constraint on this variable.
	 * If the variable is initiated and has a complete value, the constraint is updated with that value.
	 * @param calcConstraint a calculation constraint
	 */
	public final void setCalcConstraint(final CalculationConstraint calcConstraint) {
		if (calcConstraintProxy == ConstraintProxy.NULL_CONSTRAINT) {
			calcConstraintProxy = new CalcConstraintProxy(myvar);
		}
		((CalcConstraintProxy) calcConstraintProxy).assignConstraint(calcConstraint);
		// The new calculation constraint is only seeded with the current value when the variable
		// is initiated and its value is complete; otherwise nothing is pushed.
		if (!myvar.isInitiated() || myvar.getValueStatus() == ValueStatus.INCOMPLETE) {
			// NOP
		} else {
			final boolean flag = calcConstraintProxy.testAndUpdateValue(myvar.getValue(), myvar.getValueStatus());
			if (!flag) {
				logger.error("unable to update with initial value : {}", calcConstraintProxy);
			}
		}
	}

	/**
	 * remove a calculation constraint from this variable
	 *
	 * @param constraint the constraint to be removed
	 */
	public void removeCalcConstraint(final Constraint constraint) {
		if (calcConstraintProxy == ConstraintProxy.NULL_CONSTRAINT) {
			logger.error("constraint has already been removed : {}", this);
			return;
		}
		calcConstraintProxy.removeConstraint(constraint);
		// While the holder is resetting or deleting, the control is not reinitialised after
		// removal.
		if (!myvar.getHolder().isResetting() && !myvar.getHolder().isDeleting()) {
			myvar.reinitControl();
		}
	}

	/**
	 * Adds a logic constraint to this variable.
	 *
	 * @param logicConstraint one of the logic constraints
	 */
	public void setLogicConstraint(final LogicConstraint logicConstraint) {
		// Any exception from creating the proxy, assigning or reinitialising is logged and
		// swallowed; a proxy created before the failure stays in place.
		try {
			if (logicConstraintProxy == ConstraintProxy.NULL_CONSTRAINT) {
				logicConstraintProxy = new LogicConstraintProxy(myvar);
			}
			((LogicConstraintProxy) logicConstraintProxy).assignConstraint(logicConstraint);
			myvar.reinitControl();
		} catch (final Exception e) {
			logger.error("assignConstraint", e);
		}
	}

	/**
	 * remove one of the logic constraints
	 *
	 * @param constraint the constraint to be removed
	 */
	public void removeLogicConstraint(final Constraint constraint) {
		if (logicConstraintProxy == ConstraintProxy.NULL_CONSTRAINT) {
			logger.error("constraint has already been removed : {}", this);
			return;
		}
		logicConstraintProxy.removeConstraint(constraint);
		if (!myvar.getHolder().isResetting() && !myvar.getHolder().isDeleting()) {
			myvar.reinitControl();
		}
	}

	/**
	 * Adds a mirror constraint. If this variable is the source of the mirror,
	 * the constraint is stored as the source mirror constraint; otherwise it is
	 * assigned to the mirror constraint proxy of this variable.
	 *
	 * @param mirror the mirror constraint.
	 *
	 */
	public void addMirrorConstraint(final MirrorConstraint mirror) {
		if (mirror.getSource() == this.myvar) {
			logger.trace(DebugController.MARK, "adding the mirrorconstraint also to the mirrored variable : {}", this);
			if (mirrorConstraintSource != null) {
				// Adding the same instance again is a no-op. A different mirror still replaces the
				// stored one after the error below is logged.
				if (mirrorConstraintSource == mirror) {
					logger.trace(DebugController.TEST, "same source constraint added again. No problem : {}", this);
					return;
				}
				logger.error("source variable already has a mirror constraint assigned : {}", this);
			}
			mirrorConstraintSource = mirror;
		} else {
			mirror(mirror);
		}
	}

	public MirrorConstraint getMirrorConstraintSource() {
		return mirrorConstraintSource;
	}

	/**
	 * Remove a mirror constraint. <br/>
	 * Removing from the source var of the mirror is not allowed.
	 * @param constraint the mirror constraint to be removed
	 */
	public void removeMirrorConstraint(final Constraint constraint) {
		final MirrorConstraint mirror = (MirrorConstraint) constraint;
		// Removal through the source variable is always refused and mirrorConstraintSource stays
		// set.
		if (mirror.getSource() == this.myvar) {
			if (mirror != mirrorConstraintSource) {
				// internal error
				logger.error(DebugController.DEV, "Encountered mirror where I am source, but it is not my 'sourcemirror' ?? : " + mirror);
			}
			logger.error("not allowed to remove a mirror constraint from the source : {}", this);
			return;
		}
		mirrorConstraintProxy.removeConstraint(constraint);
	}

	/**
	 * Assigns a mirror constraint to the mirror constraint proxy of this variable,
	 * creating the proxy if needed.
	 *
	 * @param newMirror the mirror constraint
	 */
	private void mirror(final MirrorConstraint newMirror) {
		if (mirrorConstraintProxy == ConstraintProxy.NULL_CONSTRAINT) {
			// A null mirror never creates a proxy; it only logs, at debug level if the variable
			// was already cleaned up.
			if (newMirror == null) {
				if (myvar.cleanedUp()) {
					// the variable has been cleaned up, so there is nothing to remove
					logger.debug(DebugController.NOTE, "remove mirror after the variable has been cleaned up : {}", this);
					return;
				}
				logger.warn("DEV WARNING - set mirror first time with null : {}", this);
				return;
			}
			mirrorConstraintProxy = new MirrorConstraintProxy(myvar);
		}
		((MirrorConstraintProxy) mirrorConstraintProxy).assignConstraint(newMirror);
	}

	/**
	 * A constant constraint directly sets one of the values in the value domain of the variable.
	 * Passing null removes the constant constraint and unsets the value of the variable.
	 * While the holder is loading, imposing the constant is postponed.
	 *
	 * @param value the value to be set
	 */
	void setConstantConstraint(final StateValue value) {
		// Null means removal: the constant is dropped and the variable's value unset. Removing
		// with no constant present only logs an error.
		if (value == null) {
			if (this.constantConstraint == null) {
				logger.error("removing, but no constraint found on : " + this);
				return;
			}
			this.constantConstraint = null;
			myvar.unsetValue();
			return;
		}
		this.constantConstraint = value;
		// While loading, the constant is only stored. deferFinish is called so that
		// finishConstraints imposes it later.
		if (myvar.getHolder().isLoading()) {
			logger.trace(DebugController.TEST, "world is loading, ignoring constant constraint on " + this.toString());
			constantPostponed = true;
			myvar.deferFinish();
			return;
		}
		imposeConstantConstraint(constantConstraint);
	}

	private void imposeConstantConstraint(final StateValue value) {
		logger.trace(DebugController.TEST, "imposing constant '{}' on variable {}", value, this);
		// The constant is set as a CONSEQUENCE of a CONSTANT constraint. On failure the variable
		// is marked illegal instead of returning an error.
		final boolean flag = myvar.setValueInternal(value, ValueStatus.CONSEQUENCE,
				StateConstants.ConstraintType.CONSTANT);
		if (!flag) {
			logger.error("not able to impose constant '{}' on variable {}", value, this);
			this.myvar.setIllegal(true);
		}
	}

	/**
	 * Adds a constraint to the list of constraints on this variable.
	 *
	 * @param con the constraint
	 */
	public void addConstraintToList(final Constraint con) {
		constraints = CollectionInitializer.newIfEmpty(constraints);
		constraints.add(con);
	}

	public void removeConstraintFromList(final Constraint con) {
		if (constraints.isEmpty()) {
			if (myvar.cleanedUp()) {
				// called after the variable has been cleaned up
				logger.debug(DebugController.NOTE, "called after cleanup : {}", this);
				return;
			}
			logger.error("no constraints on : {}", this);
			return;
		}
		final boolean flag = constraints.remove(con);
		if (!flag) {
			logger.error("constraint '{}' not found on : {}", con, this);
			return;
		}
	}


	/**
	 * Returns all constraints on this variable
	 *
	 * @return the list of constraint
	 */
	public List<Constraint> getConstraints() {
		return constraints;
	}

	/**
	 * get constraint with particular ID, if available, and null else
	 *
	 * @param id
	 *            the id of the constraint
	 * @return a constraint with that id, if available, null otherwise
	 */
	public Constraint getConstraint(final String id) {
		// An empty list or an unknown id both give null with an error logged. A null id throws
		// only when the list is non-empty.
		if (constraints.isEmpty()) {
			logger.error("no constraints on : {}", this);
			return null;
		}
		for (final Constraint c : constraints) {
			if (id.equals(c.getID())) {
				return c;
			}
		}
		logger.error("constraint not found");
		return null;
	}

	/**
	 * This method checks if the new value is allowed by the constraints, and
	 * then updates all values that need to change value as a result of the
	 * new value for the variable.
	 *
	 * @param newValue the new value to be set
	 * @param oldValue the previous value, used for rollback
	 * @param oldStatus the previous status, used for rollback
	 * @param updateLogic - indicating, whether the logic constraint is updated
	 * @return - true if constraints have been applied, and false if not
	 */
	final boolean checkAndUpdateConstraints(final StateValue newValue, final StateValue oldValue, final ValueStatus oldStatus,
			final boolean updateLogic) {
		// Compatibility is checked against all four proxies before any of them is updated, so a
		// rejected value leaves every proxy untouched.
		if (!allowedByOutputConstraints(newValue)) {
			return false;
		}
		boolean flag = true;
		// The new status is read from the variable, which is expected to already hold it; the old
		// value and status come in only for rollback.
		final ValueStatus newStatus = myvar.getValueStatus();
		final List<ConstraintProxy<?>> updated = new ArrayList<>(4);
		if (oldStatus == ValueStatus.GROUP && myvar.getValueStatus() != ValueStatus.GROUP) {
			logger.warn("locally setting value on a toa/group variable: {}", myvar.getName());
		}
		// The order is geometric, calculation, logic, mirror proxy, then the mirrored copies. The
		// geometric proxy joins the rollback list only after it succeeds, since nothing precedes
		// it. The later proxies are added before their test, so a failing one is rolled back too.
		if (geoConstraintProxy.hasConstraint()) {
			flag = geoConstraintProxy.testAndUpdateValue(newValue, newStatus);
			if (!flag) {
				logger.warn("Could not enforce geometric constraint on {}", this);
				return false;
			}
			updated.add(geoConstraintProxy);
		}
		// a recursive set takes over the update; stop here
		if (myvar.recursiveSetDetected()) {
			return true;
		}
		if (calcConstraintProxy != null && calcConstraintProxy.hasConstraint()) {
			updated.add(calcConstraintProxy);
			flag = calcConstraintProxy.testAndUpdateValue(newValue, newStatus);
			if (!flag) {
				logger.warn("Could not enforce calculation constraint on {}", this);
				rollbackConstraints(updated, oldValue, oldStatus);
				return false;
			}
		}
		if (myvar.recursiveSetDetected()) {
			return true;
		}
		if (updateLogic && logicConstraintProxy.hasConstraint()) {
			updated.add(logicConstraintProxy);
			flag = logicConstraintProxy.testAndUpdateValue(newValue, newStatus);
			if (!flag) {
				logger.warn("Could not enforce logic constraint on {}", this);
				rollbackConstraints(updated, oldValue, oldStatus);
				return false;
			}
		}
		if (myvar.recursiveSetDetected()) {
			return true;
		}
		if (mirrorConstraintProxy.hasConstraint()) {
			updated.add(mirrorConstraintProxy);
			flag = mirrorConstraintProxy.testAndUpdateValue(newValue, newStatus);
			if (!flag) {
				logger.warn("Could not enforce mirror constraint on {}", this);
				rollbackConstraints(updated, oldValue, oldStatus);
				return false;
			}
		}
		if (myvar.recursiveSetDetected()) {
			return true;
		}
		// The mirrored copies are updated last. On failure they are set back to the old value
		// before the proxies are rolled back.
		flag = doMirror(newValue);
		if (!flag) {
			logger.warn("Could not enforce mirror constraint on {}", this);
			doMirror(oldValue);
			rollbackConstraints(updated, oldValue, oldStatus);
			return false;
		}

		return flag;
	}

	private boolean userSetOnOutputOnly(final ValueStatus newStatus) {
		if (newStatus != ValueStatus.USER) {
			return false;
		}
		final List<ConstraintProxy<?>> proxies =
				Arrays.asList(mirrorConstraintProxy, geoConstraintProxy, calcConstraintProxy, logicConstraintProxy);
		for (final ConstraintProxy<?> proxy : proxies) {
			if (proxy.hasOutputOnlyConstraint()) {
				logger.error(DebugController.MODEL, "Trying to user-set a value on a variable with an output-only constraint={}", proxy);
				return true;
			}
		}
		return false;
	}

	private boolean allowedByOutputConstraints(final StateValue value) {
		final List<ConstraintProxy<?>> proxies =
				Arrays.asList(mirrorConstraintProxy, geoConstraintProxy, calcConstraintProxy, logicConstraintProxy);
		for (final ConstraintProxy<?> proxy : proxies) {
			if (!proxy.isCompatible(value)) {
				logger.warn(DebugController.MODEL, "Value {} not allow by {}", value, proxy);
				return false;
			}
		}
		return true;
	}

	/**
	 * Proxies are rolled back in the order they were updated. A failed rollback marks that proxy
	 * illegal and the loop continues with the rest.
	 */
	private void rollbackConstraints(final List<ConstraintProxy<?>> updated, final StateValue oldvalue, final ValueStatus oldstatus) {
		for (final ConstraintProxy<?> proxy : updated) {
			logger.warn("Rolling back constraint: {}", proxy);
			if (!proxy.rollback(oldvalue, oldstatus)) {
				logger.error("Could not rollback {} to old value {}.", proxy, oldvalue);
				proxy.setIllegal(true);
			}
		}
	}

	/**
	 * Set the mirrored copies of this variable to the specified value.
	 *
	 * @param newvalue the new value
	 * @return true if there is no source mirror constraint or the value could be set
	 */
	protected boolean doMirror(final StateValue newvalue) {
		if (mirrorConstraintSource != null) {
			return mirrorConstraintSource.setValue(newvalue, ValueStatus.CONSEQUENCE);
		}
		return true;
	}

	/**
	 * unsets the value of the logic constraint proxy.
	 */
	void unsetValue() {
		logicConstraintProxy.unsetValue();
	}

	/**
	 * check if any constraint is postponed
	 *
	 * @return true if any constraint is postponed
	 */
	final boolean postponedConstraint() {
		// The geometric proxy is not consulted here.
		return logicConstraintProxy.isPostponed()
				||
				calcConstraintProxy.isPostponed()
				||
				mirrorConstraintProxy.isPostponed()
				||
				constantPostponed
				;
	}

	boolean hasConstantConstraint() {
		return (constantConstraint != null);
	}

	StateValue getConstantConstraint() {
		return constantConstraint;
	}

	void removeConstantConstraint() {
		this.constantConstraint = null;
	}

	protected final void setFrameConstraint(final FrameConstraint frameconstraint) {
		this.frameconstraint = frameconstraint;
	}

	/**
	 * finish the postponed constraints of this variable
	 *
	 * @return false if unable to finish the constraints
	 */
	protected final boolean finishConstraints() {
		if (!postponedConstraint()) {
			return true;
		}
		logger.debug(DebugController.SUBIN, "Finishing constraints for: {}", myvar);
		boolean ok = true;
		if (constantPostponed) {
			// The postponed constant is only imposed if the current value differs from it.
			if (!myvar.getValue().equals(constantConstraint)) {
				logger.trace(DebugController.TEST, "imposing constant : {}",myvar);
				imposeConstantConstraint(constantConstraint);
			}
			constantPostponed = false;
		}
		// Every postponed stage is finished even after an earlier one fails; the result is false
		// if any of them failed.
		if (logicConstraintProxy.isPostponed()) {
			ok = logicConstraintProxy.finishConstraint();
			if (!ok) {
				logger.warn("not able to finish : {}", this);
			}
		}
		if (calcConstraintProxy.isPostponed()) {
			if (!calcConstraintProxy.finishConstraint()) {
				ok = false;
				logger.warn("not able to finish : {}", this);
			}
		}
		if (mirrorConstraintProxy.isPostponed()) {

			if (!mirrorConstraintProxy.finishConstraint()) {
				ok = false;
				logger.warn("not able to finish : {}", this);
			}
		}
		if (constantConstraint != null && myvar.getValue() != constantConstraint) {
			imposeConstantConstraint(constantConstraint);
		}
		logger.debug(DebugController.SUBOUT, "Finished constraints for: {}", myvar);
		return (ok);
	}

	/**
	 * return the set of legal values for this variable
	 *
	 * @return the set of legal values
	 */
	protected final StateValueSet getLegalValueObject() {
		if (!legals_uptodate) {
			recalcLegalValues();
		}
		legals_uptodate = false; // reset, so the next call recalculates
		return (legalValues);
	}

	/**
	 * Recalculates the legal values by filtering the value domain through all constraints.
	 */
	private void recalcLegalValues() {
		// Filters are applied in order: logic, calculation, mirror, the other copies of a source
		// mirror, the frame constraint, then the variable itself. The geometric proxy takes no
		// part.
		legalValues = myvar.getDomainObject().getValueSet().copy();
		logicConstraintProxy.filterLegalValues(legalValues);
		calcConstraintProxy.filterLegalValues(legalValues);
		mirrorConstraintProxy.filterLegalValues(legalValues);
		// When the source mirror's data asks for intersection, each mirrored copy narrows the set,
		// leaving this variable's own proxy out.
		if ((mirrorConstraintSource != null) && ((ConstraintData)mirrorConstraintSource.getData()).intersectLegals()) {
			for (final ConstraintProxy<?> baseproxy : mirrorConstraintSource.getProxies()) {
				final MirrorConstraintProxy proxy = (MirrorConstraintProxy) baseproxy;
				proxy.filterLegalValuesWithoutMyself(legalValues);
			}
		}
		if (frameconstraint != null) {
			frameconstraint.filterLegalValues(legalValues);
		}
		myvar.filterLegalValues(legalValues);
		legals_uptodate = true;
	}

	/**
	 * get all logic connected values
	 *
	 * @return list of values
	 */
	public final Collection<StateValue> getLogicValues() {
		return logicConstraintProxy.getAllValues();
	}

	/**
	 * Cleanup method, to make sure no references from our extra proxy objects are hanging around
	 */
	public void cleanUp() {
		// Each proxy is cleaned up before being replaced by the sentinel, so the proxies drop
		// their references to this variable.
		mirrorConstraintProxy.cleanUp();
		mirrorConstraintProxy = ConstraintProxy.NULL_CONSTRAINT;
		logicConstraintProxy.cleanUp();
		logicConstraintProxy = ConstraintProxy.NULL_CONSTRAINT;
		geoConstraintProxy.cleanUp();
		geoConstraintProxy = ConstraintProxy.NULL_CONSTRAINT;
		calcConstraintProxy.cleanUp();
		calcConstraintProxy = ConstraintProxy.NULL_CONSTRAINT;
		if (mirrorConstraintSource != null) {
		}
		constantConstraint = null;
		constraints = Collections.emptyList();
	}

	@Override
	public String toString() {
		if (myvar != null) {
			return myvar.toString();
		}
		return "Resolver with no variable";
	}

	public boolean hasOutputOnlyConstraint() {
		for (final Constraint c : constraints) {
			if (c.isOutputOnly()) {
				return true;
			}
		}
		// A constant constraint counts as output-only even when the list holds no such constraint.
		return hasConstantConstraint();
	}

	/**
	 * The given constraint is skipped by identity, so only other output constraints or a constant
	 * make this true.
	 */
	public boolean hasOtherOutput(final Constraint constraint) {
		for (final Constraint c : constraints) {
			if (c.isOutput() && c != constraint) {
				return true;
			}
		}
		return hasConstantConstraint();
	}

	public boolean hasIllegalConstraint() {
		for (final Constraint c : constraints) {
			if (c.isIllegal()) {
				return true;
			}
		}
		if (hasConstantConstraint()) {
			// A constant that differs from the current value counts as an illegal constraint.
			return !constantConstraint.equals(myvar.getValue());
		}
		return false;
	}

	/**
	 * Only the first enabled proxy with an init constraint is finished, checked in the order
	 * mirror, geometric, calculation, logic. The result is false when none qualifies.
	 */
	public boolean initValueFromConstraint() {
		final List<ConstraintProxy<?>> proxies =
				Arrays.asList(mirrorConstraintProxy, geoConstraintProxy, calcConstraintProxy, logicConstraintProxy);
		for (final ConstraintProxy<?> proxy : proxies) {
			if (proxy.isEnabled() && proxy.hasInitConstraint()) {
				return proxy.finishConstraint();
			}
		}
		return false;
	}

}
