package com.milaren.core.state;

import com.milaren.core.api.StateValue;
import com.milaren.core.state.logic.LogicConstraint;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxy handling soft (preferred value) logic constraints on a variable.
 */
public class SoftProxy extends ConstraintProxy<LogicConstraint> {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.SoftProxy");

	// the preferred values of the variable.
	private final StateValueSet values;


	/**
	 * SoftProxy - constructor.
	 *
	 * @param var the var
	 */
	SoftProxy(StateVar var) {
		super("SoftProxy of " + var.getID(), var);

		values = StateValueSet.copyForDiscreteSet(
				var.getDomainObject().getValueSet()
				);

	}


	@Override
	protected void coordinateConstraintValue(LogicConstraint constraint) {
		// Only output-only constraints trigger an update. A rollback behaviour other than 7 or 1
		// is logged but still processed.
		if (constraint.isOutputOnly()) {
			// 7: automatic choice, 1: standard
			if (constraint.getRollbackBehavior() != 7) {
				if (constraint.getRollbackBehavior() != 1){
					logger.error(DebugController.MODEL, "Set with a constraint which is not soft nor standard; continuing anyway : {}", this);
				}
			}
			constraintUpdated();
		} else {
			// not set in proxy. we still want it to be input, because
			// update should come through it - should MAYBE call 'setInput'??
			logger.error(DebugController.MODEL, "Set with a constraint that is not pure output: {}", this);
		}
	}

	//ON UPDATE - always true.
	@Override
	public final boolean testAndUpdateValue(LogicConstraint inputConstraint, StateValue value, ValueStatus status) {
		// A soft constraint never rejects an input value.
		return true;
	}

	@Override
	public boolean allowedByOutput(StateValue value) {
		//for select strategy - ie all, and select (soft).
		return true;
	}

	/**
	 * Select the value according to selection strategy. Find a prefered value
	 *  and set it in the var. <br>
	 * Note that the input variable might cause setValue REENTRANCES here. <br>
	 * If setValue returns false, we will call it again next 'something-happens'.
	 *  and perhaps rollback - but again, that would give problems for INPUT rollback (hard) vs. Output rollback (soft). <br>
	 *
	 * 
	 * @param currentLegalValues
	 */

	private boolean select(StateValueSet currentLegalValues) {


		// intersection narrows the passed set in place. Here that set is the shared preferred set,
		// which the next getPreferredValues refills. An empty result sets nothing and still
		// reports success.
		currentLegalValues.intersection(getMyVar().getLegalValueObject());
		if (currentLegalValues.isEmpty()) {
			logger.warn("All recommended values where illegal. Not setting anything {}", getMyVar().getFullID());
			return true;
		}

		StateValue newValue = super.selectBestValue(currentLegalValues);
		return getMyVar().setValueInternal(newValue, ValueStatus.SELECTED, StateConstants.ConstraintType.SOFT);


	}


	@Override
	public void unsetValue(LogicConstraint inputConstraint) {
		//DO NOTHING!

	}


	@Override
	public StateValueSet filterLegalValues(StateValueSet set) {
		logger.error("meaningless on softconstraint: {}", this);
		// Callers get null here, not a filtered set.
		return null;
	}


	StateValueSet getPreferredValues() {

		List<StateValue> newValues = calculatePreferredValues();
		
		values.resetList(newValues);
		return values;

	}
	
	private List<StateValue> calculatePreferredValues() {

		if (outputConstraint.getConstraintType() != StateConstants.ConstraintType.LOGIC) {
			logger.error("MODEL ERROR - soft-behaviour only implemented for logic constraints.");
			return values.getList();
		}

		List<StateValue> hardConstraintValues = ((LogicConstraint) outputConstraint).getValues();

		int rollbackBehaviour = outputConstraint.getRollbackBehavior();
		
		// rollback behaviour 1 is the standard soft behaviour
		boolean standardSoft = (1 == rollbackBehaviour);
		
		if (!standardSoft) {
			return hardConstraintValues;
		}
		
		//this is standard behavour
		StateVar var = getMyVar();

		if ( !(var.isUserSet() || var.getValueStatus() == ValueStatus.TEMPLATE)) {
			return hardConstraintValues;
		}

		//user set,
		List<StateValue> newValues = new ArrayList<StateValue>(hardConstraintValues);  

		StateValue usersetvalue = var.getValue();

		if (!newValues.contains(usersetvalue )) {
			newValues.add(usersetvalue);
		}

		return newValues;



	}


	@Override
	public List<StateValue> getAllValues() {
		return getPreferredValues().getList();

	}

	@Override
	protected boolean isLegalValue(StateValue value) {
		logger.warn("meaning is 'prefered' for softconstraint : {}", this);
		// The preferred list is recomputed on every call.
		return getPreferredValues().isIn(value);
	}

	/**
	 * CONSTRAINT UPDATED - confirm that the currently set value is in the preferred-list.
	 * @return success
	 */
	@Override
	public boolean constraintUpdated() {

		// If the current value is already preferred, nothing is set. For example, with preferred
		// values A and B and current value B, this returns true at once.
		StateValueSet currentvalues = getPreferredValues();
		boolean prefered = currentvalues.isIn(getMyVar().getValue());
		if (prefered) {
			return true;
		} else {
			return resolveSoft(currentvalues);

		}
	}

	// constraint update is needed.
	private boolean resolveSoft(StateValueSet current) {
		StateVar var = getMyVar();


		// * MODEL := something other than me (user/constraint) has caused the variable to be set,
		// * NOTE := result of trying to set the same value as the variable already has - ALWAYS OK..
		// * MARK := something new has happened.
		//

		if (var.isSetting()) {
			logger.debug(DebugController.NOTE,
					"result of myself setting: {} .... TEST ALWAYS ALLOW", var.getValue());
			return true;
		}


		if (!var.isInitiated()) {
			logger.warn("Called before var is initialized: {}", this);
			return true;
		} else 	if (var.postponed()) {
			logger.trace(DebugController.MARK, "Var is postponed: {}", this);
			return true;
		} else 	if (var.getHolder().isResetting()) {
			logger.warn("Var is resetting - ignoring: {}", this);
			return true;
		}

		if (isLoading() || var.getHolder().isPostLoading()) {

			// while loading, the value is left as it is.

			return true;

		}


		//IT MUST BE MODEL


		boolean ret = true;
		// Only changes from outside reach this point. Behaviour 7 always selects. Behaviour 1
		// selects unless the value is user or template set. Any other behaviour returns false. ret
		// stays true whatever select returns.
		switch (outputConstraint.getRollbackBehavior()) {
		case 7:
			// automatic choice
			logger.trace(DebugController.MARK, "resolveSoft.auto on {}",this);
			select(current);
			ret = true;
			break;
		case 1:
			// standard: a user or template set value is kept, otherwise the recommendation is selected.
			if (var.isUserSet() || var.getValueStatus() == ValueStatus.TEMPLATE) {
				logger.trace(DebugController.TEST, "is user/template set so ignore recommendation");
				ret = true;

			} else {
				logger.trace(DebugController.TEST, "is not user set so accept");
				select(current);
				ret = true;
			}
			break;
		default:
			logger.error("unrecognized rollback behaviour : {}", outputConstraint.getRollbackBehavior());
			ret = false;
			break;

		}
		return ret;
	}


	@Override
	public String toString() {
		return "LogicHandleProxy of " + getMyVar().toString();
	}

	@Override
	public boolean finishConstraint() {
		// Finishing only clears the postponed state, on which resolveSoft otherwise returns early.
		resetPostponed();
		return true;
	}

}
