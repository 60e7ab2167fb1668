/*
 * Builds state values from strings or primitives, keyed by an integer type code whose order
 * mirrors a table of type names. create dispatches each code to one parser per type. Most parsers
 * log bad input and fall back to a default value, while the integer, float and vector paths
 * declare NumberFormatException.
 */
package com.milaren.core.state.value;

import com.milaren.core.api.StateValue;
import com.milaren.core.state.StateConstants;
import com.milaren.util.debug.DebugController;

import java.text.ParseException;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateValueFactory {
	/** Logger  */
	private static final Logger logger = LoggerFactory.getLogger(StateValueFactory.class.getName());

	/**
	 * Each code is the index of its name in SELECTABLE_TYPE_NAMES, so the two must stay in step;
	 * index 0 is reserved for an unset type.
	 */
	public static final int SEL_PROTO   = 1;
	public static final int SEL_STRING  = 2;
	public static final int SEL_INTEGER = 3;
	public static final int SEL_FLOAT   = 4;
	public static final int SEL_VECTORF = 5;
	public static final int SEL_BOOLEAN = 6;
	public static final int SEL_INTERVAL= 7;
	public static final int SEL_CUSTOM  = 8;

	private static final String[] SELECTABLE_TYPE_NAMES = {
		"Not set", "proto", "string", "integer", "float", "vector", "boolean", "interval", "custom"
	};

	/**
	 * Scans the names from the highest index down to 1 and returns the first one that starts with
	 * str, so prefix ties go to the higher code: "in" yields interval (7), not integer (3). No
	 * match falls back to SEL_CUSTOM.
	 */
	public static final int selType(String str){
		for (int i=SELECTABLE_TYPE_NAMES.length; i-->1; ){
			if (SELECTABLE_TYPE_NAMES[i].startsWith(str))
				return i;
		}
		logger.error("not recognized : {}", str);
		return SEL_CUSTOM;
	}
	/**
	 * Codes outside 0..8 give a fixed error string instead of throwing; 0 maps to "Not set".
	 */
	public static final String selType(int type){
		if (type < 0 || type >= SELECTABLE_TYPE_NAMES.length){
			logger.error("out of bounds : {}", Integer.valueOf(type));
			return "Wrong StateValue Type";
		}else{
			return SELECTABLE_TYPE_NAMES[type];
		}
	}

	public static StateValue integer(int i){
		return new SvInteger(i);
	}

	public static StateValue integer(int i, String name){
		return new SvInteger(i, name);
	}

	/**
	 * When the text is not an integer, falls back to truncating a double: "3.0" gives 3 with a
	 * warning, "3.7" gives 3 with an error, and text that is no number at all throws from
	 * Double.valueOf.
	 */
	public static StateValue integer(String str) throws NumberFormatException{
		try{
			return new SvInteger(Integer.parseInt(str), str);
		}catch(NumberFormatException ex){
			int intValue = Double.valueOf(str).intValue();
			// Values merely close to an integer only get a warning; real truncation is logged as an error
			if (Math.abs(Double.valueOf(str) - intValue) < StateConstants.FLOAT_EPS)
				logger.warn("wrong numberformat : {}. Recognized a value close to an integer", str);
			else
				logger.error("wrong numberformat : {}. Tries truncating from double instead", str);
			return new SvInteger(intValue, str);				
		}
	}

	public static StateValue real(double f){
		return new SvFloat(f);
	}

	public static StateValue real(double f, String name){
		return new SvFloat(f, name);
	}

	public static StateValue real(String str) throws NumberFormatException{
		return parseReal(str);
	}

	private static SvFloat parseReal(String str) throws NumberFormatException{
		// Only an uppercase E is rejected here. Other text goes to the float format parser, and
		// its ParseException is rethrown as NumberFormatException.
		if (str.indexOf("E")>=0){
			logger.error("scientific number format not supported.");
			throw new NumberFormatException("scientific number format not supported: '"+str+"'.");
		}
		try{
			Number number = StateConstants.parseFloatNumberFormat(str);
			double value = number.doubleValue();
			return new SvFloat(value);
		}catch(ParseException ex){
			throw new NumberFormatException("Could not parse: '"+str+"' to a float number");
		}
	}

	public static StateValue string(String str){
		return new SelString(str);
	}

	public static StateValue string(String str, String name){
		return new SelString(str, name);
	}

	public static StateValue vectorf(String str) throws NumberFormatException{		
		return new Vectorf(str);
	}

	public static StateValue bool(boolean bool) {
		return bool ? StateValue.TRUE : StateValue.FALSE;
	}

	public static StateValue bool(String str) {
		// Accepts true or false in any case and the exact digits 1 or 0; anything else is logged
		// and read as FALSE.
		if (str.equalsIgnoreCase("false") || str.equals("0")){
			return StateValue.FALSE;
		} else if (str.equalsIgnoreCase("true") || str.equals("1")){
			return StateValue.TRUE;
		} else {
			logger.error("unrecognized string : {}", str);
			return StateValue.FALSE;
		}
	}

	public static Interval interval(double min, double max) throws NumberFormatException{
		return new Interval(min, max);
	}

	public static StateValue interval(double min, double max, boolean contains_min, boolean contains_max) throws NumberFormatException{
		return new Interval(min, max, contains_min, contains_max);
	}

	/**
	 * [minvalue;maxvalue] Inclusive bounds
	 * ]minvalue;maxvalue] Exclusive minimum
	 * [minvalue;maxvalue[	Exclusive maximum
	 * ]minvalue;maxvalue[	Exclusive bounds
	 * [;maxvalue] No min value
	 * @param str
	 * @return
	 * @throws NumberFormatException
	 */
	public static Interval interval(String str) throws NumberFormatException{
		return parseInterval(str);
	}

	/**
	 * Parse an interval
	 * [number; number ] 
	 * 
	 * @param s
	 * @return
	 */
	private static Interval parseInterval(String s){
		// A null string gives [0;MAX_VALUE], and unbracketed text gives the point [0;0]; neither
		// case throws.
		if (s == null){
			return new Interval(0, Double.MAX_VALUE);
		}
		if (!isInterval(s)){
			logger.error("expected an interval : {}",s);
			return new Interval(0, 0);
		}
		// The direction of each bracket sets inclusion: "]2;5]" excludes 2 and includes 5.
		boolean max_incl = s.endsWith("]");
		boolean min_incl = s.startsWith("[");
		s = s.substring(1, s.length()-1);
		// Both ; and , separate the numbers, and a missing number leaves its bound infinite.
		StringTokenizer st = new StringTokenizer(s, ";,");
		int n = st.countTokens();
		double min = Double.NEGATIVE_INFINITY;
		double max = Double.POSITIVE_INFINITY;
		try{
			if (n > 2){
				logger.error("can be maximum 2 numbers");
				return new Interval(0, 0);
			}else if (n == 0){
				return new Interval(min, max, min_incl, max_incl);
			}else if (n == 1){
				// With one number, a leading ; marks it as the maximum: "[;5]" becomes minimum
				// -infinity and maximum 5, while "[2;]" sets only the minimum.
				if (s.indexOf(';') == 0)
					max = readDoubleToken(st.nextToken());
				else
					min = readDoubleToken(st.nextToken());
			}else{
				min = readDoubleToken(st.nextToken());
				max = readDoubleToken(st.nextToken());
			}
		}catch(Exception e){
			// Any parse failure, such as a non-numeric token, is logged and yields [0;0].
			logger.error("parseInterval : {} error : {}",s, e);
			return new Interval(0, 0);
		}
		return new Interval(min, max, min_incl, max_incl);  
	}

	private static double readDoubleToken(String token){
		// The tokens inf and -inf, in any case, give infinite bounds; other tokens go through
		// Double.valueOf.
		if (token.equalsIgnoreCase("-inf")) return Double.NEGATIVE_INFINITY;
		if (token.equalsIgnoreCase("inf")) return Double.POSITIVE_INFINITY;
		return Double.valueOf(token);
	}

	private static boolean isInterval(String s){
		if (s == null) return false;
		return  (s.startsWith("[") || s.startsWith("]")) && (s.endsWith("[")  || s.endsWith("]"));
	}

	public static final StateValue notAvailable(String mess) {
		return new NotAvailable(mess);
	}

	/**
	 * The proto type yields NONE only for the text NONE. Otherwise proto, custom and unknown codes
	 * return null, so a null result is possible here.
	 */
	public static final StateValue create(String str, int selType) {
		switch (selType) {
			case SEL_PROTO:
				if ("NONE".equals(str)) {
					logger.error(DebugController.DEV, "TEST ERROR - contact Exemplar Tools team. Creating a NONE object for valuetype '{}' ", selType(selType));
					return StateValue.NONE;
				}
				logger.error("called with type=proto");
				return null;
			case SEL_STRING:
				return string(str);
			case SEL_INTEGER:  
				return integer(str);
			case SEL_FLOAT:
				return real(str);
			case SEL_VECTORF:
				return vectorf(str);
			case SEL_BOOLEAN:
				return bool(str);
			case SEL_INTERVAL:
				return interval(str);
			case SEL_CUSTOM:
				logger.error("called with type=custom");
				return null;
			default: return null;
		}
	}


	/**
	 * Prints an integer alongside its SvInteger wrapper and the int read back from it.
	 */
	public static void main(String[] args){
		int i = 967772251;
		SvInteger svint = new SvInteger(i);
		System.out.println("Org int : "+i+"");	
		System.out.println("Svint : "+svint);
		System.out.println("Svint.int : "+svint.getInt());
	}

}
