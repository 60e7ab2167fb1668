package com.milaren.core.state.domain;

import com.milaren.core.api.StateValue;
import com.milaren.core.state.StateElement;
import com.milaren.core.state.StateValueSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All states are associated with a domain of possible values which specifies the range of 
 * allowed values. Some domains are discrete, Other are continuous in predefined intervals.
 * Continuous domains be easily confused with non-discrete FLOAT domains. Continuous domains
 * have a <x;y> interval limit list which is not applicable to FLOAT domains.
 * 
 * @see DomainFactory
 * @see StateDomain
 */
public class ContDomain extends StateDomain {
//-----------------------------------------------------------------------------------------------------------
//	--- DATA SECTION
//-----------------------------------------------------------------------------------------------------------
	private static final Logger logger = LoggerFactory.getLogger(ContDomain.class.getName());
	
//-----------------------------------------------------------------------------------------------------------
//	--- STARTUP SECTION
//-----------------------------------------------------------------------------------------------------------
	/**
	 * Creates a continuous domain for the specified value set.
	 * @param element				- element for which domain is created
	 * @param valueSet			- values (interval or all strings) of the domain
	 */
	public ContDomain(StateElement element, StateValueSet valueSet) {
		super(element, valueSet);
	}
//-----------------------------------------------------------------------------------------------------
//	--- IMPLEMENTATION SECTION
//-----------------------------------------------------------------------------------------------------
	/**
	 * @see StateDomain#findValue
	 */
	@Override
	public StateValue findValue(StateValue value) {
		// Returns the caller's own object, not a stored instance. A continuous set holds only one
		// interval or ALL_STRINGS, with no per-value objects.
		if (!isInDomain(value)) {
			logger.error("not in domain : {}", value);
			return null;
		}
		return value;
	}
		
	@Override
	protected StateValue translateValue(String value) {
		// The text is parsed first and then checked against the interval. A number that parses but
		// lies outside the limits gives null.
		StateValue sel = super.translateValue(value);
		if (isInDomain(sel)) {
			return sel;
		}
		logger.warn("value '{}' not found in {}", value, this);
		return null;
	}

	@Override
	public StateValue findValue(String value) {
		// Same check as translateValue, but a miss is logged as an error instead of a warning.
		StateValue sel = super.translateValue(value);
		if (isInDomain(sel)) {
			return sel;
		}
		logger.error("value '{}' not part of domain {}", value, this);
		return null;
	}
}
