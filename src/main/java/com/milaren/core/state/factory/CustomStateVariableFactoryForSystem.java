/*
 * Custom factory for system state vectors, adding nothing to the shared custom names.
 */
package com.milaren.core.state.factory;

import com.milaren.core.state.StateVectorRules;

public class CustomStateVariableFactoryForSystem extends CustomStateVariableFactory {

	public CustomStateVariableFactoryForSystem(final StateVectorRules state) {
		super(state);
	}

}
