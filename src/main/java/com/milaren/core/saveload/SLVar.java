/*
 * One saved state var, kept entirely as strings: id, var type, value type, value and set status.
 * Loading from a v tag uses USER as the fallback set status and maps two older status names to
 * current ones. The status is parsed into a ValueStatus only when getSetStatus is called.
 */
package com.milaren.core.saveload;

import com.milaren.core.state.ValueStatus;
import com.milaren.reader.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SLVar implements SLData {
	private static final Logger logger = LoggerFactory.getLogger(SLVar.class);

	private static final String TAG_VAR = "v";

	protected static final String PARAM_ID = "id";
	protected static final String PARAM_VARTYPE = "vartype";
	protected static final String PARAM_VALUE = "value";
	protected static final String PARAM_SETSTATUS = "setstatus";
	private static final String PARAM_VALUETYPE = "valuetype";

	private static final String DEFAULT_SETSTATUS = ValueStatus.USER.toString();
	private static final String VALUE_NONE = "NONE";

	private final String id;

	private final String varType;

	private final String valueType;

	private final String value;

	private final String setStatus;

	/**
	 * True when the value equals the literal NONE marker. It is computed once in the constructor,
	 * and a null value gives false.
	 */
	private final boolean isNONE;

	public SLVar(String id, String varType, String valuetype, String value, String setstatus) {
		this.id = id;
		this.varType = varType;
		this.valueType = valuetype;
		this.value = value;
		this.setStatus = fixOldValueStatus(setstatus);
		this.isNONE = VALUE_NONE.equals(value);
	}

	/**
	 * Translates deprecated/ old value status to new ones
	 * @param old the saved value status
	 * @return the current value status
	 */
	private String fixOldValueStatus(String old) {
		// For example, user_set becomes the USER default and system selected becomes SELECTED. Any
		// other text, null included, passes through unchanged.
		if ("user_set".equals(old)) {
			return DEFAULT_SETSTATUS;
		} else if ("system selected".equals(old)) {
			return "SELECTED";
		} else {
			return old;
		}
	}

	public SLVar(Tag tag) {
		// The one-argument form reads valuetype from the tag. Callers that take it from elsewhere
		// pass it through the two-argument constructor instead.
		this(tag, tag.getParameter(PARAM_VALUETYPE));
	}

	public SLVar(Tag tag, String valueType) {
		// USER is passed as the fallback for setstatus, and the result still goes through
		// fixOldValueStatus.
		this(tag.getParameter(PARAM_ID),
				 tag.getParameter(PARAM_VARTYPE),
				 valueType,
				 tag.getParameter(PARAM_VALUE),
				 tag.getParameter(PARAM_SETSTATUS, DEFAULT_SETSTATUS));
	}

	public String getID() {
		return id;
	}

	protected String getVarType() {
		return varType;
	}

	public String getValue() {
		return value;
	}

	public ValueStatus getSetStatus() {
		// A status that ValueStatus.parse rejects by throwing is logged and falls back to USER, so
		// a bad status never stops a load.
		try {
			return ValueStatus.parse(setStatus);
		} catch (Exception e) {
			logger.error("Could not understand {} as a ValueStatus. Returning USER", setStatus, e);
			return ValueStatus.USER;
		}
	}

	public boolean isNONE() {
		return isNONE;
	}

	@Override
	public Tag toTag() {
		Tag tag = Tag.createTag(TAG_VAR);
		tag.setParameter(PARAM_ID, id);
		tag.setParameter(PARAM_VALUE, value);
		tag.setParameter(PARAM_VARTYPE, varType);
		// valuetype is always written, so reading the tag back with the one-argument constructor
		// restores it.
		tag.setParameter(PARAM_VALUETYPE, valueType);
		tag.setParameter(PARAM_SETSTATUS, setStatus);
		return tag;
	}
}
