/*
 * Custom factory for group state vectors, adding nothing to the shared custom names.
 */
package com.milaren.core.state.factory;

import com.milaren.core.state.StateVectorRules;

public class CustomStateVariableFactoryForGroup extends CustomStateVariableFactory {

	public CustomStateVariableFactoryForGroup(final StateVectorRules state) {
		super(state);
	}

}
