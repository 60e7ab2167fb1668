/*
 * Extends custom creation for component state vectors: four extra variable names are checked
 * before the shared ones, and an unrecognized custom control name is logged as an error.
 */
package com.milaren.core.state.factory;

import com.milaren.core.ComponentState;
import com.milaren.core.connection.var.MobilityConnectionVar;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.BaseControl;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVectorRules;
import com.milaren.core.state.custom.AddAccessoryControl;
import com.milaren.core.state.custom.AddLinkedListControl;
import com.milaren.core.state.custom.LineInsertControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomStateVariableFactoryForComponent extends CustomStateVariableFactory {
	private static final Logger logger = LoggerFactory.getLogger(CustomStateVariableFactoryForComponent.class);
	
	/**
	 * Kept here because the base class's field is private.
	 */
	protected final StateVectorRules state;
	protected final ComponentState comp; 
	
	
	
	public CustomStateVariableFactoryForComponent(final StateVectorRules state, final ComponentState comp) {
		super(state);
		this.state = state;
		this.comp = comp;
	}

	@Override
	public StateVar createCustomVariable(final StateData se) {
		// These names are matched first, so they win over any same name in the base class. Any
		// other name goes to the shared list.
		if (se.varTypeCustom.equalsIgnoreCase("mobilityconnection")) {
			return new MobilityConnectionVar(state, se);
		}
		else if (se.varTypeCustom.equalsIgnoreCase("addaccessory")) {
			return new AddAccessoryControl(state, se);
		}
		else if (se.varTypeCustom.equalsIgnoreCase("addlinkedlist")) {
			return new AddLinkedListControl(state, se);
		}
		else if (se.varTypeCustom.equalsIgnoreCase("lineinsert")) {
			return new LineInsertControl(state, se);
		}
		return super.createCustomVariable(se);
	}

	@Override
	public BaseControl createCustomControl(final StateData se) {
		// The base class returns null for unknown names without logging, so the error is added
		// here.
		BaseControl sc = super.createCustomControl(se);
		if(sc == null){
			logger.error("Custom type '{}' not recognized.", se.controlTypeCustom);
		}
		
		return sc;
	}

}
