package com.milaren.core.state;

import com.milaren.core.api.StateValue;
import com.milaren.util.debug.DebugController;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseSoftProxy<C extends Constraint> extends ConstraintProxy<C> {

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.SoftProxy");

	BaseSoftProxy(StateVar _var) {
		// The proxy's name is fixed when it is built, from the variable id at that moment.
		super("SoftProxy of " + _var.getID(), _var);
	}


	/**
	 * Used when the proxy is used as an output constraint. The value may be
	 * changed to fulfill the constraint. Rollback modes other than STD or SOFT
	 * are logged as errors, but the update still proceeds.
	 */
	@Override
	protected final void coordinateConstraintValue(Constraint constraint) {
		// since InferredProxys may never become output constraints, we must ensure that
		// the constraint is really a output only constraint

		if (!constraint.isOutputOnly()) {
			// A constraint that is not purely output is refused, and constraintUpdated is not run.
			logger.error(DebugController.MODEL,"Set with a constraint that is not pure output: {}", this);
			return;
		}
		// 7 = automatic (soft), 1 = standard
		if (constraint.getRollbackBehavior() != 7 &&
				constraint.getRollbackBehavior() != 1) {
			// Other rollback modes are logged but still update; only resolveSoft rejects them by
			// returning false.
			logger.error(DebugController.MODEL,"Set with a constraint which is not soft nor standard; continuing anyway : {}",this);
		}

		constraintUpdated();
	}


	@Override
	public final boolean testAndUpdateValue(Constraint inputConstraint, StateValue value,
											ValueStatus status) {
		// A soft proxy never vetoes an input value.
		return true;
	}

	@Override
	public final boolean allowedByOutput(StateValue value) {
		// Output checks always pass, because a soft constraint only recommends values.
		return true;
	}

	private boolean select(StateValueSet currentLegalValues) {

		// intersection changes the given set in place, so the caller's set is narrowed too.
		currentLegalValues.intersection(getMyVar().getLegalValueObject());
		if (currentLegalValues.isEmpty()) {
			logger.warn("All recommended values where illegal. Not setting anything {}", getMyVar().getFullID());
			// Nothing is set when no preferred value is legal, but the result still counts as
			// success.
			return true;
		}

		StateValue newValue = super.selectBestValue(currentLegalValues);
		// The chosen value is marked SELECTED with the SOFT type, which keeps it apart from
		// user-set values.
		return getMyVar().setValueInternal(newValue, ValueStatus.SELECTED, StateConstants.ConstraintType.SOFT);
	}

	/**
	 * Unset is not possible.
	 */
	@Override
	public final void unsetValue(Constraint inputConstraint) {
	}

	/**
	 * A SoftProxy does not filter against real-world constraints.
	 */
	@Override
	public final StateValueSet filterLegalValues(StateValueSet set) {
		logger.error("meaningless on softconstraint: {}", this);
		// Callers get null here, not a set, and must be ready for it.
		return null;

	}

	/**
	 * Get all values allowed by the soft constraint. Which method that is used
	 * for this depends on the circumstances of the subclasses it seems. And
	 * that's why this method is abstract.
	 */
	abstract StateValueSet getPreferredValues();

	@Override
	public final List<StateValue> getAllValues() {
		// getPreferredValues must not return null, or this throws.
		return getPreferredValues().getList();
	}

	@Override
	protected final boolean isLegalValue(StateValue value) {
		logger.warn("meaning is 'prefered' for softconstraint : {}", this);
		// For a soft proxy, "legal" means "preferred".
		return getPreferredValues().isIn(value);
	}

	/**
	 * Called whenever the constraint is updated; in typical soft constraints,
	 * for instance the multiobjective constraint, also when the variable is
	 * manually set. This method checks if the current value of the variable is
	 * "best" and sets a new value if not.
	 */
	@Override
	public final boolean constraintUpdated() {
		StateValueSet currentvalues = getPreferredValues();
		// If the current value is already preferred, nothing is changed.
		boolean prefered = currentvalues.isIn(getMyVar().getValue());
		if (prefered) {
			return true;
		}

		return resolveSoft(currentvalues);
	}

	private boolean resolveSoft(StateValueSet current) {
		final StateVar var = getMyVar();
		// Each early exit returns true, so these states never count as a failed update.
		if (var.isSetting()) {
			logger.debug(DebugController.NOTE,"result of myself setting: {} .... TEST ALWAYS ALLOW", var.getValue());
			return true;
		}

		if (!var.isInitiated()) {
			logger.warn("Called before var is initialized: {}", this);
			return true;
		}
		if (var.postponed()) {
			logger.trace(DebugController.MARK,"Var is postponed: {}", this);
			return true; // addConstraint is okay - auto-setting happens in refresh
		}
		if (var.getHolder().isResetting()) // @todo: this test will delay execution of the multi-objective constraint
		{
			logger.warn("Var is resetting - ignoring: {}", this);
			return true;
		}

		// While loading or post-loading, the values from the file are kept and not replaced by
		// recommendations.
		if (isLoading() || var.getHolder().isPostLoading()) {
			return true;
		}

		boolean ret = true;
		switch (outputConstraint.getRollbackBehavior()) {
			case 7: // automatic
				logger.trace(DebugController.MARK,"resolveSoft.auto on {}", this);
				// The result of select is ignored, so automatic mode reports true even if setting
				// the value fails.
				select(current);
				ret = true;
				break;
			case 1: // standard
				// Standard mode replaces only values that were not set by the user and are not
				// template values.
				if (!var.isUserSet() &&
						var.getValueStatus() != ValueStatus.TEMPLATE) // @todo: the user should not be able to set values on variables of the actual template
				{
					logger.trace(DebugController.TEST,"is not user set so accept");
					select(current);
					ret = true;
				} else {
					logger.trace(DebugController.TEST,"is user/template set so ignore recommendation");
					ret = true;
				}
				break;
			// for other possible behaviours
			default:
				// Only an unknown rollback behaviour makes resolveSoft return false.
				logger.error("unrecognized rollback behaviour : {}", outputConstraint.getRollbackBehavior());
				ret = false;
				break;
		}
		return ret;

	}

	@Override
	public String toString() {
		return "SoftProxy of " + getMyVar().toString();
	}

	@Override
	public final boolean finishConstraint() {
		// Clearing the postponed flag lets later updates pass the postponed check in resolveSoft.
		resetPostponed();
		return true;
	}
}
