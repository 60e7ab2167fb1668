/*
 * Defines a state variable whose value type is fixed to string. A change is only traced to the log
 * and reported as handled. Its default domain is a dynamic, compliant domain that holds the single
 * value StateValue.NONE.
 */
package com.milaren.core.state.system;

import com.milaren.core.api.StateValue;
import com.milaren.core.proto.DomainData;
import com.milaren.core.proto.StateData;
import com.milaren.core.proto.Table;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVector;
import com.milaren.core.state.domain.StateDomain;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SystemVar extends StateVar {

	/** Logger  */
	private static final Logger logger = LoggerFactory.getLogger(SystemVar.class.getName());

	public SystemVar(StateVector state, StateData se)
	{
		super(state, se);
	}
	
	@Override
	public final StateConstants.ValueType getFixedValueType(){ return StateConstants.ValueType.VAL_STRING;}
	
	/**
	 * Accepts every change: it logs the new value at trace level and always returns true, with no
	 * other side effect.
	 */
	@Override
	public boolean processChange(){
		logger.trace(DebugController.MARK, "{} changed : {}", getID(), getValue());
		return true;
	}
	
	@Override
	public DomainData getDefaultDomainData(){
		// The content type comes from the same string value type that getFixedValueType reports,
		// so the domain and the variable agree.
		Table.ContentType contenttype = StateDomain.valueType2contentType(StateConstants.ValueType.VAL_STRING);
		DomainData domdata = new DomainData("defaultdomain", "Default Domain for SystemVar", contenttype);
    	List<StateValue> defaultlist = new ArrayList<StateValue>(1);
		defaultlist.add(StateValue.NONE);
    	domdata.setValueList(defaultlist);
    	domdata.setDynamic(true);
    	domdata.setCompliant(true);
		
		return domdata;
	}

}
