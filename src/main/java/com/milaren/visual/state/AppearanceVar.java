package com.milaren.visual.state;

import com.milaren.core.proto.StateData;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVector;
import com.milaren.visual.state.effect.VisualEffect;

/**
 * user specified constraints on the appearance of a feature
 * 
 * DOESN't have a toString() method
 *
 */
public class AppearanceVar extends VisualVar {

	public AppearanceVar(StateVector owner, StateData vardata, VisualEffect effect) {
		super(owner, vardata, effect);
	}


	/**
	 * the valuetype of an appearanceVar is always 'feature'
	 *  
	 */
	@Override
	public final StateConstants.ValueType getFixedValueType() {
		// Fixed rather than default, because AppearanceEffect casts every value to Feature and any
		// other value type would fail that cast.
		return StateConstants.ValueType.VAL_FEATURE;
	}

}
