/*
 * Answers attribute queries about a rule system handle for script output. The caller passes an
 * attribute key and a RuleSystemHandle. findCommandType maps the key to a row index in
 * ALL_ATTRIBUTES, and the switch turns that index into a new list with at most one string. Every
 * attribute except the ID gives an empty list when the handle holds no rule system.
 */
package com.milaren.script.statement;

import com.milaren.core.proto.ConstraintSetData;
import com.milaren.core.state.CommonRuleSystem;
import com.milaren.core.state.RuleSystem;
import com.milaren.core.state.RuleSystemHandle;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputRuleSystemAttribute extends OutputAttribute {
	private static final Logger logger = LoggerFactory.getLogger(OutputRuleSystemAttribute.class);

	/**
	 * These constants are row positions in ALL_ATTRIBUTES, so the rows must stay in this order;
	 * for example "owner" is row 2, which matches OWNER.
	 */
	private static final int GETID =0;
	private static final int TYPE =1;
	private static final int OWNER =2;
	private static final int ISILLEGAL =3;
	private static final int ISINVALID =4;
	private static final int ISENABLED =5;

	private static final String[][] ALL_ATTRIBUTES = new String[][] {
		{"ID","ID"},
		{"type","Type"},
		{"owner","owner"},
		{"isillegal","Is illegal"},
		{"isinvalid","Is invalid"},
		{"isenabled","Is enabled"}};			

	@Override
	public String[][] getAllAttributes() {
		return ALL_ATTRIBUTES;
	}

	@Override
	public List<String> getAttribute(String attribute, Object obj) {
		List<String> result=new ArrayList<String>();
		// obj must be a RuleSystemHandle; any other type throws ClassCastException here.
		RuleSystemHandle rulehandle = (RuleSystemHandle)obj;
		RuleSystem rules = rulehandle.getRuleSystem();
		switch(findCommandType(attribute,ALL_ATTRIBUTES)) {
			case GETID:
				result.add(rulehandle.getID());
				break;

			case TYPE:
				if(rules!=null) result.add(ConstraintSetData.ruleType(rules.getRuleType()));
				break;

			case OWNER:
				// An owner exists only for a CommonRuleSystem and is read from the holder of its
				// state; other rule system types leave the list empty.
				if(rules!=null && rules instanceof CommonRuleSystem) {
					CommonRuleSystem cr =(CommonRuleSystem)rules;
					String holderID = cr.getState().getHolder().getID();
					result.add(holderID);
				}
                break;

            case ISILLEGAL:
                if(rules!=null) result.add(Boolean.toString(rules.isIllegal()));
                break;

            case ISINVALID:
                if(rules!=null) result.add(Boolean.toString(rules.isInvalid()));
                break;

			case ISENABLED:
               if(rules!=null) result.add(Boolean.toString(rules.isEnabled()));
                break;
                
			// Any index outside 0–5 lands here; the key is logged and the empty list is returned.
			default:
				logger.error("Command not implemented: {}",attribute );
		}
		return result;
	}
}
