/*
 * Adds the obsolete SYSTEM variable kind for system state vectors on top of the shared kinds.
 */
package com.milaren.core.state.factory;

import com.milaren.core.proto.StateData;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVectorRules;
import com.milaren.core.state.system.SystemVar;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateVariableFactoryForSystem extends CommonStateVariableFactory {

	private static final Logger logger = LoggerFactory.getLogger(StateVariableFactoryForSystem.class);
	
	public StateVariableFactoryForSystem(final StateVectorRules state) {
		super(state);
	}

	// only for system var (obsolete)
	@Override
	public StateVar createVariable(final StateData se) {
		// SYSTEM is the only case. Every other type, including CUSTOM, reaches the shared factory
		// after the switch.
		switch(se.varType){
		case SYSTEM:
			logger.trace(DebugController.MARK, "OBSOLETE - found a system var : "+se.getID());
			return new SystemVar(state, se);
		}
		return super.createVariable(se);
	}

}
