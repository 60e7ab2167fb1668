package com.milaren.core.state;

import com.milaren.core.proto.StateData;
import com.milaren.core.state.value.StateValueFactory;

/** a scalar state variable designed to be used with position-related properties. 
 * 
 *
 */
public abstract class PositionVar extends StateVar {


	@Override
	public final StateConstants.ValueType getDefaultValueType() {
		return StateConstants.ValueType.VAL_FLOAT;
	}

	
	PositionVar(StateVector svec, StateData se) {

		super(svec, se);

		this.setCanBeNone(false);
        // A position can never be none. The default is the integer 0, although the declared value
        // type is float.
        this.specifyDefaultValue(StateValueFactory.integer(0));

    }

}
