/*
 * Creates the variables and controls of a component's state vector. It handles the component-only
 * kinds (line positions, rotations and the role links between components) and the compound
 * control, and passes every other kind up to the shared factory. The state vector passed in must
 * be a StateVectorForComponent, because the constructor casts it.
 */
package com.milaren.core.state.factory;

import com.milaren.core.ComponentState;
import com.milaren.core.StateVectorForComponent;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.BaseControl;
import com.milaren.core.state.CompoundControl;
import com.milaren.core.state.LinePositionVar;
import com.milaren.core.state.RotationVar;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVectorRules;
import com.milaren.core.state.role.AssocVar;
import com.milaren.core.state.role.FakeMeVar;
import com.milaren.core.state.role.LinkVar;
import com.milaren.core.state.role.ParentVar;
import com.milaren.core.state.role.PartOfVar;
import com.milaren.core.state.role.SubcomponentVar;
import com.milaren.core.state.role.SublinkVar;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateVariableFactoryForComponent extends CommonStateVariableFactory {

	private static final Logger logger = LoggerFactory.getLogger(StateVariableFactoryForComponent.class);
	private final StateVectorForComponent componentStateVector;
	private final ComponentState componentState;

	public StateVariableFactoryForComponent(final StateVectorRules state, final ComponentState componentState) {
		super(state);
		this.componentState = componentState;
		// The cast throws ClassCastException for any other state vector type, so a wrong vector
		// fails at construction rather than at variable creation.
		this.componentStateVector = (StateVectorForComponent)state;
	}

	@Override
	public StateVar createVariable(final StateData se) {
		// Cases here take priority over the shared ones. Anything else, CUSTOM included, goes to
		// CommonStateVariableFactory.createVariable.
		switch (se.varType) {
		case LINEPOSITION:
			logger.warn(DebugController.DEPRECATED, "Variable type {} is deprecated. Please use visual var with translation effect instead on {}", se.varType, state.getHolder());
			return new LinePositionVar(componentStateVector, se);
		case ROTATION:
			logger.warn(DebugController.DEPRECATED, "Variable type {} is deprecated. Please use visual var with rotation effect instead on {}", se.varType, state.getHolder());
			return new RotationVar(componentStateVector, se);
		case SUBLINK:
			return new SublinkVar(componentStateVector, se, componentState);
		// SUBCOMPONENT and SUBSYSTEM share a case and both produce a SubcomponentVar.
		case SUBCOMPONENT:
		case SUBSYSTEM:
			return new SubcomponentVar(componentStateVector, se, componentState);
		case PARTOF:
			return new PartOfVar(componentStateVector, se, componentState);
		case LINK:
			return new LinkVar(componentStateVector, se, componentState);
		case ASSOCIATION:
			return new AssocVar(componentStateVector, se, componentState);
		case FAKEME:
			return new FakeMeVar(componentStateVector, se, componentState);
		case PARENT:
			return new ParentVar(componentStateVector, se, componentState);
		
		default:
			return super.createVariable(se);
		}
	}

	@Override
	public BaseControl createControl(final StateData se) {
		// Only COMPOUND is handled here. Every other control type falls through to the shared
		// control types.
		switch(se.controlType){
		case COMPOUND:
			return new CompoundControl(componentStateVector, se);
		
		default:
			return super.createControl(se);
		}
	}
}
