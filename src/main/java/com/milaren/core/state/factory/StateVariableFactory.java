/*
 * Drives the filling of a state vector from a StateSetData: every variable entry first, then every
 * control entry, with subclasses deciding which object each entry becomes. Null results are
 * skipped. Each non-null variable gets its listed visual effects added before it is registered
 * with the state vector.
 */
package com.milaren.core.state.factory;

import com.milaren.core.GroupHandler;
import com.milaren.core.proto.StateData;
import com.milaren.core.proto.StateSetData;
import com.milaren.core.state.BaseControl;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVectorRules;
import com.milaren.util.debug.DebugController;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StateVariableFactory {

	private static final Logger logger = LoggerFactory.getLogger(StateVariableFactory.class);
	protected StateVectorRules state;

	protected StateVariableFactory(final StateVectorRules state) {
		this.state = state; 
	}

	/**
	 * Variables are created and added before any control is built, so controls are created when
	 * every variable from the same data is already in the state vector.
	 */
	public final void createStateVariablesAndControls(final StateSetData data) {
		createStateVariables(data.getStateVars());
		createControls(data.getControls());
	}

	private void createStateVariables(final Collection<StateData> stateVars) {
		for(StateData se : stateVars){
			logger.debug(DebugController.SUBIN, "createVariable (name/var/value) : {}", se);
			StateVar sv = createVariable(se);
			if(sv != null) {
				this.addVisualEffects(sv);
				state.addVar(sv);
			}
			logger.debug(DebugController.SUBOUT, "createVariable : {}", sv);
		}
	}

	private void createControls(final Collection<StateData> controls) {
		for(StateData se : controls){
			final BaseControl sv = createControl(se);
			if(sv != null) {
				state.addControl(sv);
			}
		}
	}

	public abstract StateVar createVariable(final StateData se);
	public abstract BaseControl createControl(final StateData se);

	public abstract void setCustomHandler(final CustomStateVariableFactory custom);
	public abstract void setGroupHandler(final GroupHandler handler);

	/**
	 * Package-private, so only factories in this package can implement it.
	 */
	abstract void addVisualEffects(final StateVar sv);
}
