/*
 * Computes the preferred values a soft logic constraint offers for one StateVar. Each
 * getPreferredValues call recomputes the list from the inherited output constraint and refills one
 * StateValueSet built at construction. Callers therefore receive the same object each time and see
 * its contents change on the next call.
 */
package com.milaren.core.state;

import com.milaren.core.api.StateValue;
import com.milaren.core.state.logic.LogicConstraint;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoftLogicProxy extends BaseSoftProxy<LogicConstraint>{
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.SoftProxy");

	/**
	 * Copy made once from the variable's domain value set and reused for every result.
	 */
	private final StateValueSet values;

	SoftLogicProxy(StateVar var) {
		super(var);
		values = StateValueSet.copyForDiscreteSet(var.getDomainObject().getValueSet());
	}


	@Override
	StateValueSet getPreferredValues() {

		List<StateValue> newValues = calculatePreferredValues();
		
		values.resetList(newValues);
		return values;

	}
	
	private List<StateValue> calculatePreferredValues() {

		// For a non-logic constraint the last computed list is kept unchanged.
		if (outputConstraint.getConstraintType() != StateConstants.ConstraintType.LOGIC) {
			logger.error("MODEL ERROR - soft-behaviour only implemented for logic constraints.");
			return values.getList();
		}

		List<StateValue> hardConstraintValues = ((LogicConstraint) outputConstraint).getValues();

		int rollbackBehaviour = outputConstraint.getRollbackBehavior();
		
		// rollback behaviour 1 is the standard soft behaviour
		boolean standardSoft = (1 == rollbackBehaviour);
		
		// Any rollback behaviour other than 1 uses the constraint's values as they are.
		if (!standardSoft) {
			return hardConstraintValues;
		}
		
		//this is standard behavour
		StateVar var = getMyVar();

		// Only a value set by the user or by a template widens the list.
		if ( !(var.isUserSet() || var.getValueStatus() == ValueStatus.TEMPLATE)) {
			return hardConstraintValues;
		}

		//user set,
		List<StateValue> newValues = new ArrayList<StateValue>(hardConstraintValues);  

		StateValue usersetvalue = var.getValue();

		// Example: constraint values [A, B] with user value C give [A, B, C]; user value B leaves
		// [A, B].
		if (!newValues.contains(usersetvalue )) {
			newValues.add(usersetvalue);
		}

		return newValues;



	}


	
	



	@Override
	public String toString() {
		return "LogicHandleProxy of " + getMyVar().toString();
	}



}
