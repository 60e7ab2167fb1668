/*
 * Fills a template string with values looked up for a given component. The keys are taken from the
 * template once, in the constructor. resolve looks each key up, leaves out keys with no value, and
 * hands the map to PatternResolver. The result is stored for getResolved, which returns null until
 * resolve runs. If the template uses the timestamp key, call setTimestamp first, or that key has
 * no value.
 */
package com.milaren.core.system.io;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.StateControl;
import com.milaren.core.system.RuntimeEnvironment;
import com.milaren.util.PatternResolver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicPatternResolver {
	
	private static final Logger logger = LoggerFactory.getLogger(DynamicPatternResolver.class);

	/**
	 * Gives 14 digits, from the year down to the seconds.
	 */
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	private static final String KEY_TIMESTAMP = "timestamp";
	
	private final RuntimeEnvironment runtimeEnvironment; 

	private final List<String> inputKeys;
	private final boolean useTimestamp;
	private final String input;
	private String output = null;
	
	private String datestring = null;
	
	public DynamicPatternResolver(RuntimeEnvironment runtimeEnvironment, String input) {
		this.runtimeEnvironment = runtimeEnvironment;
		this.input = input;
		inputKeys = PatternResolver.getKeys(input);
		// Matches only the exact lower-case key, while getKeyValue accepts timestamp in any case.
		useTimestamp = inputKeys.contains(KEY_TIMESTAMP);
	}
	
	public String getResolved() {
		return output;
	}
	
	public boolean useTimestamp() {
		return useTimestamp;
	}

	public void setTimestamp(Date date) {
		// Every later resolve reuses this string until it is set again.
		datestring = dateFormat.format(date);
	}
	
	public void resolve(BaseComponent component) {
		
		Map<String, String> keyvaluemap = new HashMap<>();
		
		for(String key :  inputKeys) {
			String value = getKeyValue(key, component);
			// A key with no value is left out of the map rather than mapped to null.
			if(value != null) {
				keyvaluemap.put(key, value);
			}
		}
		
		PatternResolver resolver = new PatternResolver(keyvaluemap);
		
		output = resolver.resolve(input);
		
	}

	/**
	 * Expects keys like:
	 * timestamp
	 * system:                                   this should look up in the system environment variables      
	 * custom:                                   a custom field of the component's world
	 * param:                                    an application parameter
	 * var:                                      For instance: var:state and the value of this state variable is returned
	 * and application parameters                For instance: powerflow.week
	 */
	private String getKeyValue(String key, BaseComponent component) {
		if(KEY_TIMESTAMP.equalsIgnoreCase(key)) {
			// Timestamp as set by setTimestamp
			return datestring;
		} else if(key.startsWith("system:")) {
			// "system:" is 7 characters, so system:HOME looks up HOME; custom: is also 7, param:
			// is 6 and var: is 4.
			String syskey = key.substring(7);
			String sysvalue = System.getenv(syskey);
			if(sysvalue == null) {
				// ERROR  Cannot find
				logger.error("Attempting to retrieve environment variable '{}', but it was not found ", syskey);
			}
			return sysvalue;
		} else if(key.startsWith("custom:")) {
			String cuskey = key.substring(7);
			// Needs the component to have a world; the text after custom: names the field.
			String cusvalue = component.getWorld().getManager().getCustomDataHandler().getCustomField(cuskey);
			
			if(cusvalue == null) {
				// ERROR  Cannot find
				logger.error("Attempting to retrieve custom field '{}', but it was not found ", cuskey);
			}
			return cusvalue;
		} else if(key.startsWith("param:")) {
			String cuskey = key.substring(6);
			String cusvalue = runtimeEnvironment.getParameter(cuskey, null);
			if(cusvalue == null) {
				// ERROR  Cannot find
				logger.error("Attempting to retrieve parameter '{}', but it was not found ", cuskey);
			}
			return cusvalue;
		} else if(key.startsWith("var:")) {
			String varid = key.substring(4);
			
			final StateControl svar = component.getStateVector().getControl(varid);
			
			if(svar == null) {
				logger.error("variable not found {}", key);
				return null;
			}
			
			// Returns the ID of the variable's current value, not the control.
			return svar.getValue().getID();			
		} else {
			// Fall back to the application parameter of that name.
			return runtimeEnvironment.getParameter(key, null); 
		}
		
	}
	
}
