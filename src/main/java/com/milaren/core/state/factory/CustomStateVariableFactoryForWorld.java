/*
 * Custom factory for world state vectors that checks the insertfree name before the shared custom
 * names and warns when no variable results.
 */
package com.milaren.core.state.factory;

import com.milaren.core.proto.StateData;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVectorRules;
import com.milaren.core.state.custom.InsertFreeControl;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomStateVariableFactoryForWorld extends CustomStateVariableFactory {

	private static final Logger logger = LoggerFactory.getLogger(CustomStateVariableFactoryForWorld.class);
	private final StateVectorRules state;
	
	public CustomStateVariableFactoryForWorld(final StateVectorRules state) {
		super(state);
		this.state = state;
	}

	
	@Override
	public StateVar createCustomVariable(final StateData se) {
		StateVar sv = null;
		if(se.varTypeCustom.equalsIgnoreCase("insertfree")){
			logger.debug(DebugController.NOTE, "createCustomVariable.insertfree : {}", se);
			sv = new InsertFreeControl(state, se);
		} else {
			sv = super.createCustomVariable(se);
		}
		// Covers both an unknown name and a null from the base class, such as a counter without a
		// group handler. In both cases the base class has already logged its own message.
		if (sv == null)
			logger.warn("not found : {}", se.varTypeCustom);
		
		return sv;
	}
}
