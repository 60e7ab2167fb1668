/*
 * A visual variable for text that accepts any VisualEffect and reports string as its default value
 * type, rather than fixing it as VisualNodeVar and VisualTextureVar do.
 */
package com.milaren.visual.state;

import com.milaren.core.proto.StateData;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVector;
import com.milaren.visual.state.effect.VisualEffect;

public class VisualTextVar extends VisualVar {

	public final static String CUSTOMTYPE = "visualtext";
	
	public VisualTextVar(StateVector owner, StateData vardata, VisualEffect effect) {
		super(owner, vardata, effect);
	}

	/**
	 * 'string' is the default value
	 */
	@Override
	public final StateConstants.ValueType getDefaultValueType() {
		return StateConstants.ValueType.VAL_STRING;
	}
	
}
