/*
 * Links one state variable with a geometric constraint in both directions. When coordinating, the
 * proxy gives the variable to the constraint and, once the variable is initiated, also passes its
 * value and status. When the output constraint updates, its value is written back to the variable
 * as a geometry consequence. Legal values pass through unfiltered, and the output allows every
 * value.
 */
package com.milaren.core.geometry;

import com.milaren.core.api.StateValue;
import com.milaren.core.state.ConstraintProxy;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateValueSet;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.ValueStatus;
import com.milaren.core.state.geometry.GeometricConstraint;

/**
 * Proxy for GeometricConstraint
 * 
 */
public class GeometricConstraintProxy extends ConstraintProxy<GeometricConstraint> {

	public GeometricConstraintProxy(StateVar var) {
		super("GeometricConstraintProxy of " + var.getID(), var);
	}

	@Override
	protected boolean skip() {
		// should possibly skip if the softConstraint cannot affect
		// the StateCard.
		return false;
	}

	@Override
	protected void coordinateConstraintValue(GeometricConstraint constraint) {
		// Set variable
		StateVar var = getMyVar();
		constraint.setVariable(var);

		// For a variable that is not yet initiated, the constraint learns only which variable it
		// belongs to and receives no value.
		if (var.isInitiated()) {
			constraint.setValue(var.getValue(), var.getValueStatus());
		}
	}

	@Override
	public boolean constraintUpdated() {
		// The boolean from setValueInternal becomes the result of the update.
		return getMyVar().setValueInternal(outputConstraint.getValue(), ValueStatus.CONSEQUENCE,
				StateConstants.ConstraintType.GEOMETRY);
	}

	@Override
	public StateValueSet filterLegalValues(StateValueSet currentLegals) {
		return currentLegals;
	}

	@Override
	protected boolean isLegalValue(StateValue value) {
		return false;
	}

	@Override
	public boolean testAndUpdateValue(GeometricConstraint inputConstraint, StateValue value, ValueStatus status) {
		return inputConstraint.setValue(value, status);
	}

	@Override
	public boolean allowedByOutput(StateValue value) {
		return true;
	}

	@Override
	public void unsetValue(GeometricConstraint inputConstraint) {
	}

	@Override
	public boolean finishConstraint() {
		// Calls resetPostponed first, then always reports success.
		resetPostponed();

		return true;
	}

}
