/*
 * Builds the state variables, controls and rule systems of the system component during
 * construction, and resolves reference names to holders for them. Variables come from a
 * system-specific factory with its custom factory attached, and rule systems are created
 * afterwards from the same data using the world's manager.
 */
package com.milaren.core;

import com.milaren.core.api.StateHolder;
import com.milaren.core.proto.StateSetData;
import com.milaren.core.state.RuleSystemFactory;
import com.milaren.core.state.StateVectorRules;
import com.milaren.core.state.factory.CustomStateVariableFactory;
import com.milaren.core.state.factory.CustomStateVariableFactoryForSystem;
import com.milaren.core.state.factory.StateVariableFactory;
import com.milaren.core.state.factory.StateVariableFactoryForSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StateVectorForSystem extends StateVectorRules {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.StateVectorForSystem");

	private final SystemComponent owner;

	public StateVectorForSystem(SystemComponent owner, StateSetData data) {
		super(owner, data);
		this.owner = owner;
		init(data);
	}

	private void init(StateSetData data) {
		StateVariableFactory factory = new StateVariableFactoryForSystem(this);
		CustomStateVariableFactory customfac = new CustomStateVariableFactoryForSystem(this);

		factory.setCustomHandler(customfac);

		factory.createStateVariablesAndControls(data);
		RuleSystemFactory.createRuleSystems(this, getHolder().getWorld().getManager(), data);
	}

	@Override
	protected final StateHolder findHolder(String refname, boolean required) {
		// Names match ignoring case; only the owner's own ID and world resolve, and any other name
		// logs an error and returns null even when not required.
		if (refname.equalsIgnoreCase(owner.getID()))
			return owner;
		if (refname.equalsIgnoreCase("world"))
			return getHolder().getWorld().getWorldComponent();
		
		logger.error(" Could not find : {}", refname);
		return null;
	}
}
