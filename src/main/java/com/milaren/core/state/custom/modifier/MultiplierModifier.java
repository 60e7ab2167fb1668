/*
 * Scales numeric state values by a constant factor taken from the modifier's data set. init must
 * run first to read the factor, which otherwise stays 1.0. translate multiplies by the factor and
 * translateReverse divides by it; each rounds to the nearest whole number for integer types and
 * returns null for any other type.
 */
package com.milaren.core.state.custom.modifier;

import com.milaren.core.api.Dataset;
import com.milaren.core.api.StateValue;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.value.StateValueFactory;
import com.milaren.core.state.value.StateValueUtils;
import com.milaren.reader.ParserUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiplierModifier extends StateValueModifier{

	private static final Logger logger = LoggerFactory.getLogger(MultiplierModifier.class);
	
	private static final String PARAM_MULTIPLIER = "multiplier";
	/**
	 * Defaults to 1.0, so values pass through numerically unchanged if init never sets it.
	 */
	private float multiplier=1.0f;

	public MultiplierModifier(Dataset dataset, StateConstants.ValueType controlleeValueType){
		super(dataset, controlleeValueType, controlleeValueType);
	}
	@Override
	public boolean init(){
		//check if necessary data is available.
		if(getData() == null){
			logger.error("no extradata defined in {}", this);
			return false;
		}
		if(!getData().existConstant(PARAM_MULTIPLIER)){
			logger.error("required constant '{}' not found : {}", PARAM_MULTIPLIER, this);
			return false;
		}
		String tmp = getData().getConstantValue(PARAM_MULTIPLIER);
		// Stored as a float, so the parsed double loses precision; for example, 0.1 is held as the
		// nearest float value.
		multiplier = (float) ParserUtil.parseDouble(tmp);
		return true;
	}


	@Override
	public StateValue translate(StateValue in){
		double invalue = StateValueUtils.getDouble(in);
		double outvalue = invalue * multiplier;

		StateValue out = null;
		if(getOutType() == StateConstants.ValueType.VAL_FLOAT){
			out = StateValueFactory.real(outvalue);
		}
		else if (getInType() == StateConstants.ValueType.VAL_INTEGER){
			// Math.round rounds halves upward, so an input of 5 with a factor of 1.5 gives 7.5,
			// stored as 8.
			out = StateValueFactory.integer((int) Math.round(outvalue));
		}
		else{
			logger.error("Valuetype '{}' not supported ", getOutType());
		}
		return out;
	}

	@Override
	public final boolean isReversible(){
		// A factor of zero maps every input to 0, so no input can be recovered from the output.
		return multiplier != 0;
	}

	@Override
	public StateValue translateReverse(StateValue out){
		double outvalue = StateValueUtils.getDouble(out);
		// With a factor of 4, an output of 10 gives 2.5, which becomes 3 for an integer type.
		double invalue = outvalue/multiplier;
		StateValue in = null;
		if(getInType() == StateConstants.ValueType.VAL_FLOAT){
			in = StateValueFactory.real(invalue);
		}
		else if (getInType() == StateConstants.ValueType.VAL_INTEGER){
			in = StateValueFactory.integer((int) Math.round(invalue));
		}
		else{
			logger.error("Valuetype '{}' not supported ", getInType());
		}
		return in;
	}


}
