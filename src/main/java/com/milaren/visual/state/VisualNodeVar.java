/*
 * A visual variable that accepts only a VisualNodeEffect and reports string as its fixed value
 * type, so VisualVar hands that effect string values.
 */
package com.milaren.visual.state;

import com.milaren.core.proto.StateData;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVector;
import com.milaren.visual.state.effect.VisualNodeEffect;

/**
 * sets the visual node appearance
 * 
 *
 */
public class VisualNodeVar extends VisualVar {

	public final static String CUSTOMTYPE = "visualfile";

	public VisualNodeVar(StateVector owner, StateData vardata, VisualNodeEffect effect) {
		super(owner, vardata, effect);
	}

	@Override
	public final StateConstants.ValueType getFixedValueType() {
		return StateConstants.ValueType.VAL_STRING;
	}
	
}
