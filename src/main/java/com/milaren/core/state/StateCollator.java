package com.milaren.core.state;

import com.milaren.core.api.StateValue;
import com.milaren.core.state.value.StateValueUtils;
import com.milaren.core.state.value.SvFloat;
import com.milaren.core.state.value.SvNumber;
import com.milaren.util.Selectable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class StateCollator is a collator for sorting.
 * All selectables are sorted by selectable as strings, ie. lowercase.
 * Only statestates are sorted differently. 
 *      
 */
public class StateCollator {

	private static final Logger logger = LoggerFactory.getLogger ("com.milaren.core.state.StateCollator");




	/**
	 * If 'sel1' is greater than 'sel2', returns 1 <br>
	 * If 'sel1' is equal to 'sel2', returns 0<br>
	 * If 'sel1' is less than 'sel2', returns -1 <br>
	 */
	public static final int CMP_GT = 1;
	/** as above.*/
	public static final int CMP_EQ = 0;
	/** as above.*/
	public static final int CMP_LT = -1;



	private StateCollator() {

	}


	public static int compare(double n1, double n2) {
		// Equality uses the SvFloat tolerance. Only unequal values are ordered, so this returns
		// exactly -1, 0 or 1.
		if (isEqual(n1, n2)) return CMP_EQ;
		return n1 > n2 ? CMP_GT: CMP_LT;
	}

	/**
	 * Compare state values.
	 *
	 * @param sel1 the 1.st sv
	 * @param sel2 the 2.nd sv
	 * @return the integer
	 */
	public static int compare(StateValue sel1, StateValue sel2) {

		//TODO - maybe internal ID ordening could be enough..(and faster?)

		if (equalValue(sel1, sel2)) return CMP_EQ;

		// Integers and floats are compared numerically. For example, 2 against 10 gives CMP_LT,
		// where the ids "2" and "10" would order the other way. Intervals are compared by their
		// minimum only, so two intervals with the same minimum give CMP_EQ.
		if (isNumber(sel1) && isNumber(sel2)) {

			double n1 = StateValueUtils.getDouble(sel1);
			double n2 = StateValueUtils.getDouble(sel2);

			return compare(n1, n2);
		} else if (StateValueUtils.isInterval(sel1) && StateValueUtils.isInterval(sel2)) {

			// intervals are compared by their minimum
			double min1 = StateValueUtils.getMin(sel1);
			double min2 = StateValueUtils.getMin(sel2);
			return compare(min1, min2);

		} 
		// Mixed or other types fall back to their lowercase ids. String.compareTo can return any
		// int, not only CMP_GT or CMP_LT, so callers should test only the sign.
		return sel1.getID().toLowerCase().compareTo(sel2.getID().toLowerCase());   

	}



	/**
	 * Checks if is equal.
	 *
	 * @param n1 the 1.st number
	 * @param n2 the 2.nd number
	 * @return true, if is equal
	 */
	public static boolean isEqual(double n1, double n2) {
		
		return SvFloat.equals(n1, n2);
	}

	/**
	 * Return used type of the StateValue. (TODO - make an enum object)
	 *
	 * @param sel the state value
	 * @return the value type code
	 */
	public static int getType(StateValue sel) {
		return StateValueUtils.getValueType(sel);
	}

	/**
	 * Checks if is a number..
	 *
	 * @param sel the state value
	 * @return true, value is number
	 */
	public static boolean isNumber(StateValue sel) {
		int type = getType(sel);
		// 4: float, 3: integer
		if (type == 4) return true;
		if (type == 3) return true;


		return false;
	}

	/**
	 * Equals. Compare, but ignore case.
	 *
	 * @param sel the state value
	 * @param value the sring
	 * @return true, not null and gets same string from sel
	 */
	public static boolean equalValue(StateValue sel, String value)  {

		if (sel == null) return false;

		if (sel.getID().equalsIgnoreCase(value)) return true;

		return false;
	}	


	/**
	 * Equal value.
	 *
	 * @param sel the state value
	 * @param value the boolean value
	 * @return true, value is boolean (or integer; 1=true, 0=false)
	 */
	public static boolean equalValue(StateValue sel, boolean value)  {

		if (sel == null) return false;

		if (value) { 
			// True matches the TRUE constant by identity or an integer 1; false matches FALSE or
			// an integer 0.
			return ( sel == StateValue.TRUE || equalValue(sel,1L));
		} else if (!value) {
			return( sel == StateValue.FALSE || equalValue(sel,0L));
		}
		return false;
	}	


	public static boolean equalValue(StateValue sel, long value)  {

		if (sel == null) return false;

		// 3: integer
		if (getType(sel) !=  3) return false;

		// Only integer-typed values get here, so a float holding 2.0 never equals 2L.
		if (StateValueUtils.getLong(sel) == value) {
			return true;
		}
		return false;
	}	


	/**
	 * Equal value.
	 *
	 * @param sel the state value
	 * @param value the real number value 
	 * @return true, getType says VAL_Numeric ie. integer, long, float or double. 
	 */
	public static boolean equalValue(StateValue sel, double value)  {

		if (sel == null) return false;

		if (!isNumber(sel)) return false;

		// The cast holds because isNumber admits only the integer and float types.
		if (((SvNumber) sel).equals(value)) {
			return true;
		} 
		return false;
	}	


	/**
	 * Compatible value, checked against the given value type.
	 *
	 * @param sel the state value
	 * @param value identifier string of an enum value or a number in string format
	 * @param valueType see StateConstants.ValueType
	 * @return true, if compatible
	 */
	public static boolean compatibleValue(StateValue sel, String value, StateConstants.ValueType valueType) {


		//compatibility check
		if (sel == StateValue.NONE && value.equalsIgnoreCase("none")) {
			return true;
		} else if (valueType == StateConstants.ValueType.VAL_BOOLEAN) {
			// Boolean strings are "true" or "1" and "false" or "0", case-insensitive. Any other
			// string is logged and gives false.
			if (value.equalsIgnoreCase("true") || value.equals("1")) {
				if (equalValue(sel, true)) return true;   
			} else if (value.equalsIgnoreCase("false") || value.equals("0")) {
				if (equalValue(sel, false)) return true;
			} else {
				logger.error("unrecognized string value for boolean : {}", value);
			}
		} else if (valueType == StateConstants.ValueType.VAL_FLOAT) {
			try {

				// Parsed strings compare numerically, so "2.50" matches a value of 2.5. An
				// unparsable string gives false.
				double doubleValue = Double.valueOf(value);				

				if (!equalValue(sel, doubleValue)) return false;

				return true;
			} catch (NumberFormatException e) {
				logger.error("could not identify: {} with StateValue: {}", value, sel);
				return false;
			}  		 

		} else {
			if (equalValue(sel, value)) return true;  
		}
		return false;

	}



	/**
	 * Compatible value.
	 *
	 * @param sel the state value
	 * @param value identifier string of an enum
	 * @return true, if compatible
	 */
	public static boolean compatibleValue(StateValue sel, String value) {


		//compatibility check
		if (sel == StateValue.NONE && value.equalsIgnoreCase("none")) {
			return true;

		} 


		// Here the type of sel decides, not a declared value type. Integers are not parsed; they
		// fall through to a case-insensitive id match.
		int seltype = getType(sel);
		// 6: boolean, 4: float
		if (seltype == 6) {


			// A boolean-typed value equal to neither TRUE nor FALSE ends at false below.
			if (equalValue(sel, true)) {
				if (value.equalsIgnoreCase("true")
						|| value.equalsIgnoreCase("1")) {
					return true;   
				} else {
					return false;
				}
			} else if (equalValue(sel, false)) {

				if (value.equalsIgnoreCase("false")
						|| value.equalsIgnoreCase("0"))  { 
					return true;
				} else {
					return false;
				}

			}
		} else if (seltype == 4) {
			try {

			double doubleValue = Double.valueOf(value);				

			if (equalValue(sel, doubleValue)) return true;
			} catch (NumberFormatException e) {
				logger.error("could not identify: {} with StateValue: {}", value, sel);
				return false;
			}

		} else {
			if (equalValue(sel, value)) return true; //ignorecase 
		}
		return false;

	}


	/**
	 * Compare 2 selectables. State values are compared as state values,
	 * other selectables by their lowercase ids.
	 *
	 * @param sel1 the 1.st selectable value
	 * @param sel2 the 2.nd selectable value
	 * @return the integer
	 */
	public static int compare(Selectable sel1, Selectable sel2) {

		// Two state values use the value ordering above. Any other pair is equal by equals, and
		// otherwise ordered by lowercase id.
		if ( (sel1 instanceof StateValue) && 
				(sel2 instanceof StateValue) ) {
			return compare((StateValue) sel1, (StateValue) sel2);

		} else if (equalValue(sel1, sel2)) {
			return CMP_EQ;
		} else {
			String s1 = sel1.getID().toLowerCase();
			String s2 = sel2.getID().toLowerCase();

			return s1.compareTo(s2);
		}

	}



	public static boolean equalValue(Selectable sel, Selectable value)  {

		// Null on either side is never equal, even when both are null.
		if (sel == null || value == null) return false; 

		if (sel.equals(value)) { 
			return true;
		}

		return false;
	}	

}
