package com.milaren.core.state.calculation;

import com.milaren.core.api.StateValue;
import com.milaren.core.state.ConstraintProxy;
import com.milaren.core.state.StateCollator;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateValueSet;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.ValueStatus;
import com.milaren.util.debug.DebugController;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constraint Proxy for Calculation Constraints (dubious deisgn)
 * 
 */


public class CalcConstraintProxy extends ConstraintProxy<CalculationConstraint> {
	private static final Logger logger = LoggerFactory.getLogger(CalcConstraintProxy.class.getName());
	private StateValueSet legalvalues = null;

	/**
	 * initialises constraint proxiess with no constriants
	 */
	public CalcConstraintProxy(final StateVar var) {
		super("CalcProxy of " + var.getID(), var);
		// Until a calculation delivers a list, the legal values start as a copy of the variable's
		// whole domain.
		legalvalues = StateValueSet.copyForDiscreteSet(var.getDomainObject().getValueSet());
	}
	
	/**
	 * called if initialized or changed. This may mean that the value changed
	 * **coordinate the current value with the constraint
	 */
	@Override
	protected void coordinateConstraintValue(final CalculationConstraint constraint) {
		
		// An invalid constraint takes precedence over its value. A valid constraint with a null
		// value changes nothing.
		if(constraint.isInvalid()) {
			getMyVar().invalidate(true, constraint);
		} else if(constraint.getValue()!=null) {
			if(constraint.isInputOnly()) { //posponer calculation constraints
				//update value only if the constraint is only input (if the constraint is both, resolve
				//from the constraint value)
				final boolean success = testAndUpdateValue(getMyVar().getValue(),getMyVar().getValueStatus());
				if(!success) {
					logger.error(DebugController.MODEL,"Error during setup of constraint of variable {}",getMyVar());
				}
			} else {
				//check if consequence on startup -> use resolve method
				//redirect to the resolve method with current value from the constraint
				constraintUpdated();
			}
		}
	}
	
	private void initConstraint(final CalculationConstraint inputConstraint, final StateValue value) {
		inputConstraint.startValue(value);
		
		//TODO: test bolean values
		
		getMyVar().invalidate(inputConstraint.isInvalid(),inputConstraint);
	}
	
	/**
	 * calc constraints are not directly coordinated - they are sustained

	 * @param inputConstraint the constraint that changed
	 * @param value the new value to set
	 * @param status what is this value - consequence or not?
	 */
	@Override
	public boolean testAndUpdateValue(final CalculationConstraint inputConstraint, final StateValue value, final ValueStatus status) {
		// A constraint without a value, or any constraint while the holder is loading, is only
		// initialised. This always reports success and never goes through setValue.
		if(inputConstraint.getValue()==null) {
			initConstraint(inputConstraint,value);
			return true;
		}
		//have to test if this si init case
		final StateVar myVar = getMyVar();
		final boolean loading = myVar.getHolder().isLoading();
		if(loading) {
			initConstraint(inputConstraint,value);
			return true;
		}

		//non-init case
		//a newnewvalue might kill an existing
		//by setting a negative flag
		//not necessary to check this here. the calc algorithm will find out.
		//TODO: are we missing tests for external exports????
		
		resetPostponed();
		return inputConstraint.setValue(value,status);


	}

	/**
	 *  check if a value is legal with respect to the output constraint
	 *  basically check if the constraint value should be the same as the input
	 * @return
	 */
	@Override 
	public boolean allowedByOutput(final StateValue value) {
		final boolean allowed = isLegalValue(value);
		if(!allowed) {
			logger.warn(DebugController.MODEL,"New value {} != {} on {}", value,outputConstraint.getValue(),this);
		}
		return allowed;
	}

	@Override
	protected boolean isLegalValue(final StateValue value) {
		// With no constraint, an invalid one, or no output value yet, every value is legal.
		if(!hasConstraint() || outputConstraint.isInvalid()) {
			return true; //if no or bad calculation then everything is legal
		}
		//if a value is set check the relation to the ouput value
		if(outputConstraint.getValue()==null) {
			return true;
		}
		
		//check bahavior types
		switch(outputConstraint.selectBehavior()) {
		case 0:
		case 1:
		case 5:
        	return value.equals(outputConstraint.getValue());
		case 2:
			return StateCollator.compare(value,outputConstraint.getValue())>=0;
		case 3:
			return StateCollator.compare(value,outputConstraint.getValue())<=0;
		case 4:
			//TODO: fix this - possibly exceptions in combination
			final Collection<StateValue> legalValues = getListLegalValues().getList();
			// Behavior is 4 here, so getListLegalValues does not return null.
			return legalValues.contains(value);

		default : 
			logger.warn("unrecognized selection type : {}",outputConstraint.selectBehavior());
			return true;			
		}
	}

	@Override
	public void unsetValue(final CalculationConstraint inputConstraint) {
		logger.error("NOT IMPLEMENTED ON : {}",this);
	}
	
	/**
	 * @return the legal values calculated for the 'list' behavior, or null for any other behavior
	 */
	private StateValueSet getListLegalValues() {
		// Callers must check for behavior 4 first or handle null.
		if(outputConstraint.selectBehavior()!=4) {
			return null;
		}
		updateLegalValues();
		return legalvalues;
	}
	
	private void updateLegalValues() {
//		TODO: implement on domain object as well
		if(!outputConstraint.legalValuesChanged()) {
			return;
		}
		
		final List<StateValue> calculatedLegalValues = ((CalculationConstraint)outputConstraint).getLegalValues();
		outputConstraint.resetLegalValuesChanged();
		
		
		//no legal vallues is a problem
		if(calculatedLegalValues==null)  {
			logger.warn("'list' behavior specified in model, but no list returned from calculation for param : " + outputConstraint);
			// This replaces the set object with a domain copy, while a non-null list below updates
			// the existing set in place.
			legalvalues = getMyDomainObject().getValueSet().copy();
			return;
		}
		legalvalues.resetList(calculatedLegalValues);
		
	}
	
	

	/**
	 * @return the variable's domain, reduced according to the ouput constraint's domain
	 */
	@Override
	public StateValueSet filterLegalValues(final StateValueSet set) {
		// The passed set is filtered in place and returned. With no or a disabled output
		// constraint, or behavior 0, it comes back untouched.
		if(!hasOutputConstraint() || !outputConstraint.isEnabled()) {
			return set;
		}
		if(outputConstraint.selectBehavior()==0) {
			return set;
		}
        if (outputConstraint.selectBehavior() == 4) {
            set.intersection(getListLegalValues());
            return set;
        }
		final StateValue value = outputConstraint.getValue();
		set.filterSelect(value,outputConstraint.selectBehavior());
		return set;
	}

	/**
	 * [events] called when the constraint has been externally updated
	 */
	@SuppressWarnings("synthetic-access") //inner access to protected methods
	@Override
	public boolean constraintUpdated() {
		final StateVar var = getMyVar();
		// An invalid output only invalidates the variable and reports success without resolving. A
		// valid one first clears the invalid mark.
		if(outputConstraint.isInvalid()) {
			logger.trace(DebugController.MARK,"notified of an invalid constraint '{}' on '{}'",outputConstraint,this);
			var.invalidate(true,outputConstraint);
			return true;
		} else  {
			var.invalidate(false,outputConstraint);
		}
		return resolveCalc();
	}
	
	@SuppressWarnings("synthetic-access") //inner access to protected methods
	protected boolean resolveCalc() {
		final StateVar var = getMyVar();
		// Each skip condition returns true, so a skipped resolve counts as success.
		if(!var.isInitiated()) {
			logger.warn("Var not initiated: {}",this);
			return true;
		}
		if(var.postponed()) {
			logger.warn("Var is postponed: {}",this);
			return true;
		}
		if(var.getHolder().isResetting()) {
			logger.warn("Var is resetting - ignoring: {}",this);
			return true;
		}
		if(isLoading()) {//TODO: is it the right place to put this? 
			logger.trace(DebugController.TEST,"Called while loading. Ignoring change on {}",this);
			return true;
		}
		
		return updateVariable();
	}
	
	
	private boolean updateVariable() {
		//we should update the holding variable to follow the constraint
		StateValue newvalue = outputConstraint.getValue();

		switch(outputConstraint.selectBehavior()) {
		// For 2 and 3 the constraint value is set unchanged; only a warning is logged.
		case 2:
		case 3:
			logger.warn("Softconstraint behaviour is not implemented : " + this);
			break;
		case 4:
			//set the constraint automatically to the new list
			//default behavior is to set the first value.
			//TODO: this should somehow not be default but chosen on the interface.
			if(newvalue==null) {
				newvalue = getListLegalValues().select(outputConstraint.selectBehavior());
			}
			break;
		default: break;//do nothing		
		}
		//we should update this value
		//TODO: think about where exceptions will be thrown - do we also need a stateUpdateEvent?
		
		final StateVar myVar = getMyVar();
		
		//check if the value, if not something new, how should it behave
		if(outputConstraint.isInput() && myVar.isUserSet()) {
			if(myVar.getValue().equals(newvalue)) {
				logger.debug("A both-calcconstraint wants to set the value of a user set variable {} to the same value again '{}'",myVar,newvalue);
				return true;
			} else {
				logger.debug("A both-calcconstraint wants to set the value of a user set variable {} to {}",myVar,newvalue);
			}
		
		}

		logger.trace(DebugController.MARK,"resolve on {} with new value : {}",myVar.getID(),newvalue);
		return myVar.setValueInternal(newvalue, ValueStatus.CONSEQUENCE, StateConstants.ConstraintType.CALC);

	}

	@Override
	public String toString() {
		return "CalcProxy of "+getMyVar().toString();
	}
	
	
	@SuppressWarnings("synthetic-access")
	/**
	 * all proxies are finished - report the good news to the calculation
	 * @return always true
	 */
	@Override
	public boolean finishConstraint() {
		// Output-only constraints are coordinated before the input constraints.
		resetPostponed();
		if(hasOutputConstraint() && outputConstraint.isOutputOnly()) {
			coordinateConstraintValue(outputConstraint);
		}
		for(CalculationConstraint inputConstraint : inputConstraints) {
			coordinateConstraintValue(inputConstraint);
		}
		return true;
	}
	
	
	
}
