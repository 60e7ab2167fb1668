/*
 * Extends the control attribute output with two attributes of a state variable. getAllAttributes
 * appends its own rows after the parent's. getAttribute answers its own keys and passes every
 * other key to the parent. The queried object must be a StateVar.
 */
package com.milaren.script.statement;

import com.milaren.core.api.Component;
import com.milaren.core.api.Role;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVar;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputVarAttribute extends OutputControlAttribute {
	private static final Logger logger = LoggerFactory.getLogger(OutputVarAttribute.class);

	private static final int GETCOMPONENTVALUE =0;
	private static final int GETVARTYPE =1;

	private static final String[][] ALL_ATTRIBUTES = new String[][] {
		{"compvalue","Component Value"},
		{"vartype","Variable Type"}};

	@Override
	public String[][] getAllAttributes() {
		// Parent rows come first, so the parent's indices are unchanged; with 3 parent rows the
		// result has 5, and this class's rows sit at 3 and 4.
		String[][] baseAttributes = super.getAllAttributes();
		int l1 = baseAttributes.length;
		int l2 = ALL_ATTRIBUTES.length;
		String[][] totalAttributes = new String[l1+l2][2];
		System.arraycopy(baseAttributes,0,totalAttributes,0,l1);
		System.arraycopy(ALL_ATTRIBUTES,0,totalAttributes,l1,l2);
		return totalAttributes;
	}


	@Override
	public List<String> getAttribute(String attribute, Object obj) {
		List<String> result=new ArrayList<String>();
		StateVar var = (StateVar)obj;
		// The lookup uses only this class's two rows, so cases 0 and 1 refer to them and not to
		// positions in the merged array.
		switch(findCommandType(attribute,ALL_ATTRIBUTES)) {
			case GETCOMPONENTVALUE:
				try {
					// Only a Role with a component value type has a component; everything else
					// yields "N/A". A null component adds a null entry instead of skipping it.
					if(var.getValueType()==StateConstants.ValueType.VAL_COMPONENT && var instanceof Role) {
						Role cvar = (Role)var;
						Component componentValue = cvar.getComponentValue();
						result.add(componentValue==null?null:componentValue.getID());
					}
					else result.add("N/A");
				}
				catch(Exception e) {
					// A failure is logged and the list is returned empty, with no parent fallback.
					logger.error("getAttribute",e);
				}
				break;
			case GETVARTYPE:
				result.add(var.getVarType().toString());
				break;

			default:
				// see if the parent class can handle the attribute
				return super.getAttribute(attribute, obj);
		}
		return result;
	}
}
