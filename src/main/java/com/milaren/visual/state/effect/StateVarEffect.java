package com.milaren.visual.state.effect;

import com.milaren.core.api.StateValue;

public abstract class StateVarEffect {

	/**
	 * the actual effect of changing the value...
	 * 
	 * @return true if the effect was succesfull; else false
	 */
	public abstract boolean processChange(StateValue value);
	
}
