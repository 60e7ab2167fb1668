/*
 * Builds the state variables, controls and rule systems of a component group while its vector is
 * constructed, and resolves reference names to holders. The constructor stores the owning group,
 * then runs a group factory carrying the group handler and a group-specific custom factory, and
 * finally creates rule systems from the same data.
 */
package com.milaren.core;

import com.milaren.core.api.StateHolder;
import com.milaren.core.proto.StateSetData;
import com.milaren.core.state.RuleSystemFactory;
import com.milaren.core.state.StateVectorRules;
import com.milaren.core.state.factory.CustomStateVariableFactory;
import com.milaren.core.state.factory.CustomStateVariableFactoryForGroup;
import com.milaren.core.state.factory.StateVariableFactory;
import com.milaren.core.state.factory.StateVariableFactoryForGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StateVectorForGroup extends StateVectorRules {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.StateVectorForGroup");
	
private final ComponentGroup owner;

	public StateVectorForGroup(ComponentGroup owner, GroupHandler grouphandler,
			StateSetData data) {
		super(owner, data);
		this.owner = owner;
		init(data,grouphandler);
}

	private void init(StateSetData data, GroupHandler grouphandler) {
		StateVariableFactory factory = new StateVariableFactoryForGroup(this);
		CustomStateVariableFactory customfac = new CustomStateVariableFactoryForGroup(
				this);
		// The group handler is handed to the factory before variables are created, so it is in
		// place when they are built.
		factory.setGroupHandler(grouphandler);
			factory.setCustomHandler(customfac);
		factory.createStateVariablesAndControls(data);
		RuleSystemFactory.createRuleSystems(this,
				getHolder().getWorld().getManager(), data);
	}

	@Override
	protected final StateHolder findHolder(String refname, boolean required) {
		// Names match case-sensitively here; anything other than world, system or this vector's
		// own ID logs an error and yields null whatever the value of required.
		if (refname.equals("world"))
			return owner.getWorld().getWorldComponent();
		if (refname.equals("system"))
			return owner.getWorld().getSystemComponent();

		if (refname.equals(this.getID()))
			return owner;
		logger.error("reference unknown on {} : {}",owner,refname);
		return null;
	}
}
