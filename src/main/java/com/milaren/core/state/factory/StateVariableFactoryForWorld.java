/*
 * Adds the deprecated LINEPOSITION and ROTATION variable kinds for world state vectors and passes
 * every other kind to the shared factory.
 */
package com.milaren.core.state.factory;

import com.milaren.core.proto.StateData;
import com.milaren.core.state.LinePositionVar;
import com.milaren.core.state.RotationVar;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVectorRules;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateVariableFactoryForWorld extends CommonStateVariableFactory {

	private static final Logger logger = LoggerFactory.getLogger(StateVariableFactoryForWorld.class);

	public StateVariableFactoryForWorld(final StateVectorRules state) {
		super(state);
	}

	@Override
	public StateVar createVariable(final StateData se) {
		switch (se.varType) {
		case LINEPOSITION:
			logger.warn(DebugController.DEPRECATED, "Variable type {} is deprecated. Please use visual var with translation effect instead on {}", se.varType, state.getHolder());
			// Unlike the component factory, these are given the plain state vector, with no cast
			// to a component type.
			return new LinePositionVar(state, se);
		case ROTATION:
			logger.warn(DebugController.DEPRECATED, "Variable type {} is deprecated. Please use visual var with rotation effect instead on {}", se.varType, state.getHolder());
			return new RotationVar(state, se);
		default:
			return super.createVariable(se);
		}
	}
}
