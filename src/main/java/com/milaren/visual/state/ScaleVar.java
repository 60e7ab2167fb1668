/*
 * A visual variable for scale constraints that reports float as its default value type and passes
 * owner, data and effect on to VisualVar.
 */
package com.milaren.visual.state;

import com.milaren.core.proto.StateData;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVector;
import com.milaren.visual.state.effect.VisualEffect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * user specified constraints on the scale
 * 
 */
public class ScaleVar extends VisualVar {

	private static final Logger	logger	= LoggerFactory.getLogger(ScaleVar.class.getName());

	public ScaleVar(StateVector owner, StateData vardata, VisualEffect effect) {
		super(owner, vardata, effect);
		// Vector-valued scale data is only logged as an error; construction still completes, so
		// the variable exists with that value type.
		if (vardata.valueType == StateConstants.ValueType.VAL_VECTOR_FLOAT) {
			logger.error("VECTOR VALUE NOT IMPLEMENTED YET : {}", vardata);
		}
	}

	/**
	 * the default valuetype of a scale variable is
	 * 'float'
	 */
	@Override
	public final StateConstants.ValueType getDefaultValueType() {
		return StateConstants.ValueType.VAL_FLOAT;
	}
}
