/*
 * Builds the state variables, controls and rule systems of the world component, resolves reference
 * names to the world, the system component or groups, and applies launch data to custom-data
 * variables. Construction runs the world factory and then the rule-system factory from the same
 * data; initCustomDataVariables works on the variables that exist after that.
 */
package com.milaren.core;

import com.milaren.core.api.StateHolder;
import com.milaren.core.proto.StateSetData;
import com.milaren.core.state.RuleSystemFactory;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVectorRules;
import com.milaren.core.state.factory.CustomStateVariableFactory;
import com.milaren.core.state.factory.CustomStateVariableFactoryForWorld;
import com.milaren.core.state.factory.StateVariableFactory;
import com.milaren.core.state.factory.StateVariableFactoryForWorld;
import com.milaren.core.system.CustomDataHandler;
import com.milaren.util.debug.DebugController;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StateVectorForWorld extends StateVectorRules {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.StateVectorForWorld");

	private final WorldComponent owner;

	public StateVectorForWorld(WorldComponent owner, StateSetData data) {
		super(owner, data);
		this.owner = owner;
		init(data);
	}

	private void init(StateSetData data) {

		try {

			StateVariableFactory factory = new StateVariableFactoryForWorld(this);
			CustomStateVariableFactory customfac = new CustomStateVariableFactoryForWorld(this);

			factory.setCustomHandler(customfac);

			factory.createStateVariablesAndControls(data);
			RuleSystemFactory.createRuleSystems(this, getHolder().getWorld().getManager(), data);

		} catch (Exception e) {
			logger.error("problems initializing the statevector on world. Major problem", e);
		}
	}

	@Override
	protected final StateHolder findHolder(String refname, boolean required) {
		if (refname.equalsIgnoreCase(owner.getID()))
			return owner;
		if (refname.equals("system"))
			return owner.getWorld().getSystemComponent();
		// Lookup order is the owner's ID (any case), system (exact case), groupall (any case),
		// then each group ID ignoring case; the first match wins.
		if (refname.equalsIgnoreCase("groupall"))
			return owner.getWorld().getGroup("groupall");
		for (ComponentGroup group : owner.getWorld().getAllGroups()) {
			if (group.getID().equalsIgnoreCase(refname)) {
				logger.trace(DebugController.TEST, "found group : {}", group);
				return group;
			}
		}
		// this is allowed in some cases, so only report it when required
		if (required) logger.error(" Could not find : {}", refname);
		return null;
	}

	public void initCustomDataVariables(CustomDataHandler customDataHandler) {
		Collection<StateVar> customVariables = getStateVariables();
		for (StateVar stateVar : customVariables) {
			if (stateVar.getVarType() != StateConstants.VarType.CUSTOMDATA) {
				continue;
			}
			// get value from the launch parameters or the initvalue and set constant constraint
			String customField = customDataHandler.getLaunchParameter(stateVar.getData().refvar);
			if (customField != null) {
				logger.trace(DebugController.MARK, "imposing launchdata on variable: {}/{}", customField, stateVar);
				stateVar.setConstantConstraint(customField);
			} else {
				if (stateVar.getData().getInitValue() != null) {
					logger.trace(DebugController.MARK, "imposing initvalue on variable: {}/{}", stateVar.getData().getInitValue(), stateVar);
					stateVar.setConstantConstraint(stateVar.getData().getInitValue());
				} else {
					logger.warn("Customfield '{}' not found. Should have been set on variable: {}", stateVar.getData().refvar, stateVar);
				}
			}
		}
	}
}
