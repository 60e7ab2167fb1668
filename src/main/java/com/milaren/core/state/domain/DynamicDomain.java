package com.milaren.core.state.domain;

import com.milaren.core.api.StateValue;
import com.milaren.core.state.StateElement;
import com.milaren.core.state.StateValueSet;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dynamic domains are used for states whose list of domain values can change at runtime.<br>
 * In compliant mode, values not yet in the domain are added when they are looked up.
 * 
 * @see StateDomain
 */
class DynamicDomain extends DiscreteDomain {
//-----------------------------------------------------------------------------------------------------
	//--- DATA SECTION
	//-----------------------------------------------------------------------------------------------------
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.domain.DynamicDomain");
	
	private static final boolean ADDITIVE_ENABLED = true;
	
	/**
	 * When set, every reinit ensures NONE is part of the new list.
	 */
	private final boolean canBeNone;
	
	private final boolean compliant;
	
//-----------------------------------------------------------------------------------------------------
//	--- STARTUP SECTION
//-----------------------------------------------------------------------------------------------------
	/**
	 * Creates a dynamic domain for the specified value set.
	 * @param element element for which domain is created 		
	 * @param valueSet initial values of the domain
	 * @param canbenone
	 * @param compliant
	 */
	public DynamicDomain(StateElement element, StateValueSet valueSet, boolean canbenone, boolean compliant) {
		super(element, valueSet);
		this.canBeNone = canbenone;
		this.compliant = compliant;
	}

//-----------------------------------------------------------------------------------------------------
	//--- API SECTION
	//-----------------------------------------------------------------------------------------------------
	@Override
	public boolean isDynamic() {
		return true;
	}

	@Override
	public boolean isCompliant() {
		return compliant;
	}

	/**
	 * @see StateDomain#reinit(List)
	 */
	@Override
	public void reinit(List<? extends StateValue> newList) {
		// NONE is appended at the end. A list that already holds NONE is used as given.
		if (canBeNone && ! newList.contains(StateValue.NONE)) {
			List<StateValue>listWithNone = new ArrayList<StateValue>(newList);
			listWithNone.add(StateValue.NONE);
			setValueSet(new StateValueSet(listWithNone));
		} else {
			setValueSet(new StateValueSet(newList));
		}
	}
	
	/**
	 * If you want to use 'additive mode' you have to ensure, that 
	 * the added value has the correct datatype.
	 * 
	 * @param newValue
	 */
	private void addValue(StateValue newValue) {
		// Works on a copy and installs a new value set through reinit, which also reapplies the
		// NONE rule.
		ArrayList<StateValue> list = new ArrayList<StateValue>(getList());
		list.add(newValue);
		reinit(list);
	}
	
	@Override
	public boolean isInDomain(StateValue value) {
		if (compliant) {
			if (ADDITIVE_ENABLED) {
			}
		}
		// The current list is tested first. Only a miss can grow the domain.
		boolean flag = super.isInDomain(value);
		if (flag) {
			return flag;
		}
		// In compliant mode a missing value is appended and true is returned. The check then never
		// fails, and it changes the list as a side effect.
		if (compliant) {
			// compliant domains add unknown values to themselves
			logger.trace(DebugController.TEST, "TEST CONCEPT - 'additive domain' : {}", this);
			addValue(value);
			return true;
		}
		logger.trace(DebugController.TEST, "not returning reliable answer. Looking for {} in {}", value, getList());
		return false;
	}

	@Override
	public StateValue findValue(String text) {
		// Compliant domains parse any text by value type without looking at the list. Unknown
		// values are not added here.
		if (compliant) {
			return translateValue(text);
		}
		if (getValueType().isProto() && text.equalsIgnoreCase("none")) {
			return StateValue.NONE;
		}
		StateValue sel;
		sel = DiscreteDomain.findValue(getList(), text, getValueType());
		if (sel != null) {
			return sel;
		}
		logger.warn("value not presently in domain : {} in {}", text, getList());
		return null;
	}

	/**
	 * Unlike DiscreteDomain, no stored instance is looked up. The argument itself is returned.
	 */
	@Override
	public StateValue findValue(StateValue value) {
		// any value is accepted by a dynamic domain
		return value;
	}

	@Override
	protected StateValue translateValue(String text) {
		logger.trace(DebugController.MARK, "{}", text);
		if (getValueType().isProto() && text.equalsIgnoreCase("none")) {	
			return StateValue.NONE;
		}
		if (compliant) {
			return super.translateValue(text);
		}
		// A list match is preferred so the stored instance is returned. Otherwise the text is
		// still parsed, so translation succeeds for values not yet in the list.
		StateValue sel;
		sel = DiscreteDomain.findValue(getList(), text, getValueType());
		if (sel == null) {
			logger.warn("translateValue on dynamic domain - value not presently available {}", text);
			sel = super.translateValue(text);
		}
		return sel;
	}
	

}
