package com.milaren.core.state.domain;

import com.milaren.core.api.StateValue;
import com.milaren.core.state.StateElement;
import com.milaren.core.state.StateValueSet;

import java.util.Arrays;
import java.util.List;

/**
 * All states have domains. With boolean states there is no need to create a domain explicitly.
 * {@link DiscreteDomain} is used as implementation to avoid to specific handling with discrete states.
 * @see StateDomain
 * @see DiscreteDomain
 */
class BooleanDomain extends DiscreteDomain {
//-----------------------------------------------------------------------------------------------------
	//--- DATA SECTION
	//-----------------------------------------------------------------------------------------------------
	private static final List<StateValue> BOOLEAN_DOMAIN = Arrays.asList(StateValue.FALSE, StateValue.TRUE);
	
	/**
	 * One set shared by all boolean domains. It holds FALSE then TRUE, so getList() returns them
	 * in that order.
	 */
	private static final StateValueSet BOOLEAN_STATEVALUESET = new StateValueSet(BOOLEAN_DOMAIN); 
		
//-----------------------------------------------------------------------------------------------------
//	--- STARTUP SECTION
//-----------------------------------------------------------------------------------------------------
	BooleanDomain(StateElement element) {
		// Needs no DomainData. DomainFactory sends every VAL_BOOLEAN element here before it reads
		// its data, and that data is null for booleans.
		super(element, BOOLEAN_STATEVALUESET);
	}
}
