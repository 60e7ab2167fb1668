package com.milaren.visual.state;

import com.milaren.core.proto.StateData;
import com.milaren.core.state.StateVector;
import com.milaren.visual.state.effect.VisualEffect;

/**
 * user specified constraints on the visual appearance of this node
 * 
 */
public class VisualFieldVar extends VisualVar {

	public final static String CUSTOMTYPE = "visualfield";

	/**
	 * Adds no behaviour; value type handling and effect calls come from VisualVar.
	 */
	public VisualFieldVar(StateVector owner, StateData vardata, VisualEffect effect) {
		super(owner, vardata, effect);
	}

}
