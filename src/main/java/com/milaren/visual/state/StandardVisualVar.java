/*
 * A plain VisualVar with no overrides: it adds only the public VARTYPE constant, VISUALVAR, and
 * passes owner, data and effect to the base constructor.
 */
package com.milaren.visual.state;

import com.milaren.core.proto.StateData;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVector;
import com.milaren.visual.state.effect.VisualEffect;

/**
 * a standard visual var
 * 
 *
 */
public class StandardVisualVar extends VisualVar {

	public final static StateConstants.VarType VARTYPE = StateConstants.VarType.VISUALVAR;
	
	public StandardVisualVar(StateVector owner, StateData vardata, VisualEffect effect) {
		super(owner, vardata, effect);
	}

}
