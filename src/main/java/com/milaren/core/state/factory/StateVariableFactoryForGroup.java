package com.milaren.core.state.factory;

import com.milaren.core.state.StateVectorRules;

/**
 * Adds no types and uses the common set unchanged.
 */
public class StateVariableFactoryForGroup extends CommonStateVariableFactory {

	public StateVariableFactoryForGroup(final StateVectorRules state) {
		super(state);
	}

}
