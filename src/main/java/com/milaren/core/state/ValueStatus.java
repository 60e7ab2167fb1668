package com.milaren.core.state;

/**
 *  The reason something was decided (or not)
 *
 */
public enum ValueStatus {
	INIT,			// if a value has not been set yet.
	DEFAULT,	// as long as the default is not overridden; applying defaults affects only values that were in INIT mode.
	SELECTED, 	// having used a control/selection on the value meaning that user/system WANTED this specific value set.
	CONSEQUENCE, // chosen by the application itself as a consequence of a different value being 'SELECTED'.
	USER,       // an other user made this choice. This is also a 'SELECTED' kind. 
	GROUP,      // a group choice that overwrites all other selections 
	SYSTEM, 	// set automatically based on given rules - matching non-default value. or having been derived
	TEMPLATE,	// chosen by the application itself as a default choice to fill in available value classes without having to stay INIT. same as DEFAULT ?
	INCOMPLETE, // value not set and not resolvable using rules
	NEED_VALIDATION("validate"), // this value is not allowed, but to be completed, it SHOULD have a valid value; cfr required/optional - needs manual confirmation of (wrong) value
	NOT_APPLICABLE("not applicable"), // a valid value - but does not apply here  - cfr. allowed/not allowed
	UNKNOWN("unknown"), // no rule found to decide whether this is valid
	;
	
	private final String id;

	
	public String getID() {
		return this.id;
	}
	/**
	 * @return the id of the entry
	 */
	public String toString() {
		return id;
	}
	
	/**
	 * INIT and DEFAULT count as neither set nor incomplete.
	 */
	public boolean isSet() {
		return this==SELECTED || this == CONSEQUENCE || this == USER || this == GROUP || 
				this == SYSTEM || this == TEMPLATE;
	}

	public boolean isIncomplete() {
		return this==INCOMPLETE || this == NEED_VALIDATION || this == NOT_APPLICABLE || this==UNKNOWN;
	}

	/**
	 * Used by the last three constants, whose IDs differ from their names. For example,
	 * parse("need_validation") does not match NEED_VALIDATION, whose ID is "validate".
	 */
	private ValueStatus(String id) {
		this.id=id;
	}
	private ValueStatus() {
		this.id = this.name().toLowerCase(); 
	}
	/**
	 * Matches IDs case-insensitively. Any unmatched string, including null, yields UNKNOWN.
	 */
	public final static ValueStatus parse(String str) {
		for (ValueStatus v : ValueStatus.values()) {
			if (v.id.equalsIgnoreCase(str)) return v;
		}
		return UNKNOWN;
	}
}
