/*
 * A visual variable that accepts only a VisualTextureEffect and reports string as its fixed value
 * type, so each value VisualVar passes to that effect is a texture id string.
 */
package com.milaren.visual.state;

import com.milaren.core.proto.StateData;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVector;
import com.milaren.visual.state.effect.VisualTextureEffect;

/**
 * 
 * texture id is a string.
 * 
 */
public class VisualTextureVar extends VisualVar {

	public final static String CUSTOMTYPE = "visualtexture";

	public VisualTextureVar(StateVector owner, StateData vardata, VisualTextureEffect effect) {
		super(owner, vardata, effect);
	}

	@Override
	public final StateConstants.ValueType getFixedValueType() {
		return StateConstants.ValueType.VAL_STRING;
	}

	
}
