/*
 * Reports properties of a StateVar's domain object as strings for script output: whether it is
 * discrete, whether it is dynamic, or the list of its values. The key is resolved through the
 * inherited findCommandType over ALL_ATTRIBUTES, and an unknown key is logged and yields an empty
 * list.
 */
package com.milaren.script.statement;

import com.milaren.core.api.StateValue;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.domain.StateDomain;
import com.milaren.util.Selectable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputDomainAttribute extends OutputAttribute {

	private static final Logger logger = LoggerFactory.getLogger(OutputDomainAttribute.class.getName());


	// command types ---------------------
	private static final int ISDISCRETE= 0;
	private static final int ISDYNAMIC= 1;
	private static final int VALUES= 2;
	// --- end command types ---------------


	private static final String[][] ALL_ATTRIBUTES= {
		{"isdiscrete","Domain is discrete"},
		{"isdynamic","Domain is dynamic"},
		{"list","Values"},
		};

	public String[][] getAllAttributes(){ return ALL_ATTRIBUTES; }


	public List<String> getAttribute(String attribute, Object obj){
		List<String> result= new ArrayList<String>();
		// obj must be a StateVar, because the domain object is fetched before the key is examined,
		// even for an unknown key.
		StateDomain domain= ((StateVar)obj).getDomainObject();

		switch(findCommandType(attribute,ALL_ATTRIBUTES)){
		case ISDISCRETE:
			result.add(""+domain.isDiscrete());
			break;
		case ISDYNAMIC:
			result.add(""+domain.isDynamic());
			break;
		case VALUES:
			// A large domain collapses to one summary line of its first and last values; otherwise
			// each value's ID is listed in the list's iteration order.
			if (domain.isLarge()){
				result= new ArrayList<String>();
				Collection<StateValue> domainList=domain.getList();
				result.add("Large domain: "+firstOf(domainList)+".."+lastOf(domainList));
				break;
			}
			for (Iterator<StateValue> iter= domain.getList().iterator(); iter.hasNext();)
				result.add(((Selectable)iter.next()).getID());
			break;
		default:
			logger.error("Command not implemented: {}",attribute);
		}
		return result;
	}
}
