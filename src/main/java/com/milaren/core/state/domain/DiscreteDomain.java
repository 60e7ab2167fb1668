package com.milaren.core.state.domain;

import com.milaren.core.api.StateValue;
import com.milaren.core.state.StateCollator;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateElement;
import com.milaren.core.state.StateValueSet;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All states are associated with a domain of possible values which specifies the range of 
 * allowed values.<br> 
 * For discrete domains the corresponding ValueSet-implementation is based
 * on a simple list.
 * 
 * @see StateValueSet
 * @see DomainFactory
 * @see StateDomain
 */
class DiscreteDomain extends StateDomain {
//-----------------------------------------------------------------------------------------------------
	//--- DATA SECTION
	//-----------------------------------------------------------------------------------------------------
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.domain.DiscreteDomain");
		
//-----------------------------------------------------------------------------------------------------
//	--- STARTUP SECTION
//-----------------------------------------------------------------------------------------------------
	/**
	 * Creates a discrete domain for the specified value set.
	 * @param element  element for which domain is created
	 * @param valueSet values of the domain
	 */
	DiscreteDomain(StateElement element, StateValueSet valueSet) {
		super(element, valueSet);
	}
//-----------------------------------------------------------------------------------------------------
//	--- API SECTION
//-----------------------------------------------------------------------------------------------------
	@Override
	public boolean isDiscrete() {
		return true;
	}
	
	@Override
	public StateValue findValue(String text) {
		// For reference types the text "none" resolves to NONE in any letter case, even when NONE
		// is not in the list.
		if (getValueType().isProto() && text.equalsIgnoreCase("none")) {
			return StateValue.NONE;
		}
		
		StateValue sel;
		sel = findValue(getList(), text, getValueType());
		if (sel != null) {
			return sel;
		}
		logger.info("not found in domain : {} in {}", text, printids(getList()));
		return null;
	}
	
	private final String printids(Collection<StateValue> values) {
		if (values == null) {
			return "null";
		}
		if (values.isEmpty()) {
			return "[]";
		}
		StringBuilder sb = new StringBuilder("[");
		for (StateValue item:values) {
			sb.append(item.getID());sb.append(",");
		}
		// Replaces the trailing comma. The empty case has already returned above, so at least one
		// comma exists. Ids a,b give "[a,b]".
		sb.setCharAt(sb.length()-1, ']');
		return sb.toString();
	}

	@Override
	protected StateValue translateValue(String text) {
		// For reference types, "none" in any case resolves to NONE without consulting the model.
		if (getValueType().isProto() && text.equalsIgnoreCase("none")) {	
			return StateValue.NONE;
		}
		return super.translateValue(text);
	}
	
	@Override
	public StateValue findValue(StateValue value) {
		for (StateValue each:getList()) {
			// Returns the domain's stored instance, not the argument, so callers get the one
			// canonical object for an equal value.
			if (StateCollator.equalValue(value, each)) {
				return each;
			} 
		}
		logger.error("findValue on {} - value not found : {} in {}", this, value, this.getList());
		return null;
	}

	/**
	 * Returns the specified value's matching {@link StateValue} element in a specified list of StateValues, 
	 * or null if not found.
	 */
	public static StateValue findValue(Collection<StateValue> list, String value, StateConstants.ValueType valueType) {
		// Only a null text is tolerated. The list itself must be non-null.
		if (value == null) {
			logger.error("called with {}/null", list);
			return null;
		}
		// The first match in list order wins. With duplicates or overlapping matches, the earlier
		// entry is returned.
		for (StateValue sel : list) {
			boolean flag = StateCollator.compatibleValue(sel, value, valueType);
			if (flag) {
				return sel;
			}
		}
		logger.warn("findValue.static did not identify '{}' in list : {}", value, list);
		return null;
	}
}
