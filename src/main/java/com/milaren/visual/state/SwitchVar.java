package com.milaren.visual.state;

import com.milaren.core.api.StateValue;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVector;
import com.milaren.visual.state.effect.VisualEffect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a var whose value selects the active child of a switch node;
 * its valuetype is either integer or boolean
 * 
 * As a boolean, NO 'NONE' value is allowed to be part of the domain
 * and the default value is TRUE
 */
public class SwitchVar extends VisualVar {
	
	private final static Logger logger = LoggerFactory.getLogger(SwitchVar.class.getName());
	public final static String VARNAME = "switch";
	
	
	public SwitchVar(StateVector owner, StateData vardata, VisualEffect effect) {
		super(owner, vardata, effect);
		
		// Only a boolean value type sets boolType; integer and NOT_SET keep the integer behaviour.
		if (vardata.valueType == StateConstants.ValueType.VAL_BOOLEAN) {
			boolType = true;
		}
		else if ((vardata.valueType == StateConstants.ValueType.VAL_INTEGER) || (vardata.valueType == StateConstants.ValueType.NOT_SET)) {
			
		}
		else {
			// Other value types are logged, not rejected, and then behave as integer.
			logger.error("MODELING ERROR - valuetype MUST be either boolean or integer : {}", this);
		}
		
		if (boolType) {
			/*
			 * The value 'NONE' MUSTN'T be part of the domain
			 */
			setCanBeNone(false);
			// SwitchEffect maps TRUE to child 0, so a boolean switch shows its first child by
			// default.
			specifyDefaultValue(StateValue.TRUE);
		}
	}

	/**
	 * This initializer runs before the constructor body, so the true set there is not overwritten.
	 */
	private boolean boolType = false;
	
	
	/**
	 * this is a modeling constraint
	 * - basically, only 'integer' or 'boolean' is allowed here...
	 */
	@Override
	public final StateConstants.ValueType getDefaultValueType() {
		return StateConstants.ValueType.VAL_INTEGER;
	}
	
}
