package com.milaren.core.state;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constants and static methods for accessing state-related constants and related flags
 *
 */

public abstract class StateConstants {
	private static final Logger logger=LoggerFactory.getLogger("com.milaren.core.state.StateConstants");
	
	/**
	 * The locale to use for floating point numbers, exclusively in our internal file representation. Note that for reading back float we allow any locale
	 */
	public static final Locale FLOAT_LOCALE = java.util.Locale.ENGLISH;
	
	/**
	 * precision of the representation of floats. Should always be set to the actual output and input precision.
	 */
	public static final int FLOAT_MAXFRACTIONDIGITS = 6; // should always be set at the maximum we want
	
	/**
	 * computed a priori precision for ease of double testing
	 */
	public static final double FLOAT_EPS = Math.pow(10, -FLOAT_MAXFRACTIONDIGITS);
	/**
	 * The only NumberFormat we shall use, 
	 */
	public static final NumberFormat FLOAT_NUMBERFORMAT = NumberFormat.getNumberInstance(FLOAT_LOCALE);
	static {
		// Grouping is off so 1234.5 prints as "1234.5" and not "1,234.5", which a reader could not
		// parse back.
		FLOAT_NUMBERFORMAT.setGroupingUsed(false);
		// At most six fraction digits, matching FLOAT_EPS (10^-6): 0.1234567 prints as "0.123457".
		FLOAT_NUMBERFORMAT.setMaximumFractionDigits(FLOAT_MAXFRACTIONDIGITS);
		// At least one fraction digit, so whole values print as "3.0" and stay recognizable as
		// floats.
		FLOAT_NUMBERFORMAT.setMinimumFractionDigits(1);
    }
	
	/** Used for both domain and range of values with discrete rythm.
	 * In the case of domain, this indicates the domain is a set.  */
	public static final int DOM_DISCRETE = 1;
	
	/** Used for both domain and range of values with continuous rythm.
	 * In the case of domain, this indicates the domain is an interval.  */
	public static final int DOM_CONTINUOUS = 2;

	/** In the case of a Control, this indicates that no agent has applied any selection */ 
	public static final int SEL_NONE = 0;
	
	/** In the case of a Control, this indicates the selection requires a value in the domain equal to the selected value */
	public static final int SEL_EQUAL = 1;
	
	/** In the case of a Control, this indicates the selection requires a value in the domain higher or equal than the selected value */
	public static final int SEL_HIGHER = 2;

	/** In the case of a Control, this indicates the selection requires a value in the domain lower than or equal to the selected value */
	public static final int SEL_LOWER = 3;
    
	/** Selection from a list */
	public static final int SEL_LIST = 4;
    
	/** In the case of a Control, this indicates the selection requires a value in the domain closest to the value requested, according to default distance */
	public static final int SEL_CLOSEST = 5;
    
	/**
	 * provides a readable form for all the selection behaviours. intepreting as an array
	 * the index of a string is the flag value.
	 */
	private static final String[] SEL_BEHAVIOUR_NAMES = { "none", "equal", "higher", "lower", "list", "closest"};

	/**
	 * static function to recover the integer flag value from the selection behaviour name
	 * @param beh the name of the selection behaviour, NOT case sensitive
	 * @return the integer value of the selection behaviour, 0 as default
	 */
	public static final int selectBehaviour(String beh) {
		// Scans from the end down to index 0 inclusive, so "none" maps to 0. The array index is
		// the flag value, so array order must match the SEL_ constants.
		int i = SEL_BEHAVIOUR_NAMES.length;
		while (i > 0) {
			// equalsIgnoreCase(null) is false, so a null name falls through to the logged default.
			if (SEL_BEHAVIOUR_NAMES[--i].equalsIgnoreCase(beh))
				return i;
		}
		logger.error("unrecognized : {}",beh);
		// Unknown names and null both map to SEL_NONE, the same value as a real "none".
		return SEL_NONE;
	}
	
	/**
	 * static function to recover the selection behaviour name from the integer flag value
	 * @param type integer value of the selection behaviour
	 * @return the name of the selection behaviour, or null if out of bounds
	 */
	public static final String selectBehaviour(int type) {
		// Valid flags are 0 to length-1, for example 0..5 with the six names.
		if (type>=0 && type<SEL_BEHAVIOUR_NAMES.length)
			return SEL_BEHAVIOUR_NAMES[type];
		logger.error("out of bounds : {}",type);
		return null;
	}    
    
	// {0,1,2,4} for speeding up single flag check
	/** For Configuration & Agents : Everything is ok */
	public static final int CFG_STATUS_OK = 0;
	
	/** For Configuration & Agents : A systemerror has occured (unitialized values, internal errors) */
	public static final int CFG_STATUS_SYSTEMERROR = 1;
	
	/** For Configuration & Agents : engine reported operation is mutually illegal with others	 (solver only) */
	public static final int CFG_STATUS_ILLEGAL = 2;
	
	/** For Configuration & Agents : engine operation is not possible (application of geometryconstraints, frameconstraints,
	 * with or without specific verification, inherent to the solver) -- tells that probably, an operation which is in ILLEGAL combinaison with this will not be possible */
	public static final int CFG_STATUS_INVALID = 4;
	
	/** text form, index=flag */
	public static final String[] CONFIGURATION_STATUS_NAMES = { "Ok", "systemerror", "illegal", "invalid" };

	/**
	 * static function to recover the integer flag value from the configuration status name
	 * @param str the name of the configuration status, NOT case sensitive
	 * @return the integer flag value of the configuration status, 0 as default
	 */
	public static final int cfgStatus(String str) {
		// Index 0 ("Ok") is never tested. It and any unrecognized or null name fall to the
		// default, which is also CFG_STATUS_OK, and nothing is logged.
		for (int i=CONFIGURATION_STATUS_NAMES.length-1; i > 0;i--) {
			// Name index i maps to bit 2^(i-1): "systemerror" gives 1, "illegal" gives 2,
			// "invalid" gives 4.
			if (CONFIGURATION_STATUS_NAMES[i].equalsIgnoreCase(str))
				return (i)==0?CFG_STATUS_OK:(int) Math.pow(2,i-1);
		}
		return CFG_STATUS_OK;
	}
	
	/**
	 * static function to recover the configuration status names from the integer flag value
	 * @param type integer flag value of the configuration status
	 * @return the ored names of the configuration status, or an error text if out of bounds
	 */
	public static final String cfgStatus(int type) {
		return formatOredFlagText(type, CONFIGURATION_STATUS_NAMES,"cfgStatus", "Wrong configuration status flag");
	}    

	/**
	 * generic static function to format any ored flag vector into a readable string
	 * @param flag the integer vector of the ored flags
	 * @param flagnames id:string mapping for each flag value (ie string array)
	 * @param debugFlagText a string to append next to any error text 
	 * @param errorReturnValue the string result returned in case of some error
	 * @return the ored names of the flags, or errorReturnValue if out of bounds
	 */
	public static final String formatOredFlagText(int flag, String[] flagnames, String debugFlagText, String errorReturnValue) {
		// A null debug text is replaced by this method's name.
		if (debugFlagText==null)
			debugFlagText = "formatOredFlagText";
		// With n names, only flags 0 to 2^(n-1)-1 are accepted. With the four status names that is
		// 0..7.
		if (flag<0 || flag>=Math.pow(2,flagnames.length-1)) {
			logger.error("out of bounds : {}",debugFlagText,flag);
			return errorReturnValue;
		}
		// Zero means no bit is set and uses the name at index 0.
		if (flag==0)
			return flagnames[0];
		StringBuffer sb = new StringBuffer("[");		
		// Bit i maps to name i+1. For example, 6 = 2|4 gives "[illegal,invalid,]", with the comma
		// after every name including the last.
		for (int i=0; i<flagnames.length-1;i++) {
			if ((flag & (int) Math.pow(2,i))!=0) {
				sb.append(flagnames[i+1]);
				sb.append(",");
			}
		}
		sb.append("]");		
		return sb.toString();
	}    


    /**
     * Returns a Number object parsed with the standard float format in FLOAT_LOCALE.
     * @throws ParseException 
     */
    public static final Number parseFloatNumberFormat(String s) throws ParseException {
        // A fresh format per call with the same settings as FLOAT_NUMBERFORMAT.
        NumberFormat nf = NumberFormat.getInstance(StateConstants.FLOAT_LOCALE);
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(StateConstants.FLOAT_MAXFRACTIONDIGITS);
        nf.setMinimumFractionDigits(1);
        // Parsing stops at the first character it cannot use: "1.5abc" gives 1.5 and "1,234" gives
        // 1. It throws only if nothing at the start parses.
        return nf.parse(s); // 42. is valid, and its integer !

    }    
    
    
	/** Elements return their ID for each item, so it is easy to know what we are dealing with without testing instanceof */
	public enum ElementType {
        /**
         * Each id is the text that parse() matches, case-insensitively.
         */
        UNKNOWN("unknown"),
        /** Value of a variable in a state at runtime */
		ET_VAR("var"),
        ET_CONTROL("control"),
		ET_PLUG("plug"),
		ET_CONSTRAINT("constraint"),
        ET_CONSTRAINTPROXY("proxy"),
		ET_SENSOR("sensor"), 
		ET_CHAIN("chain"),
        ET_FRAMECONSTRAINT("frameconstraint"),
        ET_FRAME("frame"),
		ET_OTHER("other");
	
		private final String id;
		private final String name;
		public String getID() { return id; }
		public String toString() { return id; }
        private ElementType(String id) {
            this.id = id;
            this.name = id;
        }
        
        public static final ElementType parse(String str) {
            for (ElementType v : values()) {
                if (v.id.equalsIgnoreCase(str)) {
                    return v;
                }
            }
            // Unknown or null text maps to UNKNOWN.
            return UNKNOWN;
        }	
        
	}
	
	/** flag for any variable to know its type.
     * the type determines automatically the valueclass (see) */ 
		public enum ValueType {
        /**
         * The value class given here drives isNumber, isProto, isValid and isCompatible.
         */
        NOT_SET(ValueClass.UNKNOWN, "not_set"),
        UNKNOWN(ValueClass.UNKNOWN, "unknown"),
        VAL_INTEGER(ValueClass.VALCLS_NUMBER, "integer"),
        VAL_FLOAT(ValueClass.VALCLS_NUMBER,"float"),
        VAL_BOOLEAN(ValueClass.VALCLS_BOOLEAN,"boolean"),
		VAL_STRING(ValueClass.VALCLS_STRING,"string"),
        VAL_PROTO(ValueClass.VALCLS_PROTO,"proto"),
        VAL_FEATURE(ValueClass.VALCLS_PROTO,"feature"),
        VAL_COMPONENT(ValueClass.VALCLS_PROTO,"component"),
        VAL_INTERVAL(ValueClass.VALCLS_MULTI,"interval"), // don't use prim. type for storage alloc
        VAL_ELEMENT(ValueClass.VALCLS_SPECIAL,"element"),//same
        VAL_VECTOR_FLOAT(ValueClass.VALCLS_MULTI,"vectorf"),
        VAL_TABLE(ValueClass.VALCLS_PROTO,"table"),
        VAL_CUSTOM(ValueClass.VALCLS_SPECIAL,"custom"),
        VAL_NOT_APPLICABLE(ValueClass.VALCLS_SPECIAL,"not_applicable");
		
	private final String id;
	private final String name;
    private ValueClass cls;
    
	public String getID() { return id; }
	public String toString() { return id; }
    public ValueClass getValueClass() {
        return cls;
    }
    private ValueType(ValueClass cls, String id) {
        this.cls = cls;
        this.id = id;
        this.name = id;
    }
    
        public static final ValueType parse(String str) {
            for (ValueType v : values()) {
                if (v.id.equalsIgnoreCase(str)) {
                    return v;
                }
            }
            // Unknown or null text maps to UNKNOWN, not NOT_SET.
            return UNKNOWN;
        }
    
	/**
	 * Tells if the type is a system type (ie. NOT a valid type for variable instancing purposes in the instance)
	 * @return true if the type is  system type (ie. NOT a valid type for variable instancing purposes in the instance)
	 */
	public final boolean isSystem() {
        return this==UNKNOWN || this==VAL_NOT_APPLICABLE;
	}
	
	/**
	 * Tells if the type is prototypical (reference to component, feature, strategies etc)
	 * @return true if the type is a prototype for some variabletype
	 */
	public final boolean isProto() {
        return getValueClass()==ValueClass.VALCLS_PROTO;
	}
    
        /**
         * All proto-class types count as references, and VAL_ELEMENT also counts, although its
         * class is special.
         */
        public final boolean isReference() {
            return isProto() || this == VAL_ELEMENT;
        }
    
    /**
     * Tells if the type's a numeric type
     * @return true if the type is a numeric one
     */
    public final boolean isNumber() {
        return getValueClass()==ValueClass.VALCLS_NUMBER;
    }
    
        final public boolean isPrimitive() {
            // NOT_SET is neither system nor reference, so it counts as primitive here.
            return !(isReference() || isSystem());
        }
    
    /**
     * Tells if the type has a known value class.
     * @return true if the value class is not UNKNOWN
     */
    public final boolean isValid() {
        // False for both NOT_SET and UNKNOWN, since both use ValueClass.UNKNOWN.
        return getValueClass()!=ValueClass.UNKNOWN;
    }
    
    /** returns true if these types are fully compatible -- provides only checking where same type (returns true) or other types of the same class , eg floats and ints... */
    public static boolean isCompatible(ValueType type1, ValueType type2) {
				// Two nulls compare as compatible. A single null argument throws
				// NullPointerException below.
				if (type1 == type2) return true;
				// Only the number class is merged. Interval and vectorf share the multi class but
				// are still incompatible.
				if (type1.isNumber() && type2.isNumber()) return true;
        return false;
    }

    
};
    
	/**  
	 * perform some high-level distinction between types 
	 */
	public enum ValueClass {
		UNKNOWN("unknown"),
		VALCLS_NUMBER("number"),
		VALCLS_BOOLEAN("boolean"),
		VALCLS_STRING("string"),
		VALCLS_PROTO("proto"),
		VALCLS_MULTI("multi"),
		VALCLS_SPECIAL("special");
	
		private final String id;
		private final String name;
		public String getID() { return id; }
		public String toString() { return id; }
        
		ValueClass(String id) {
            this.id = id;
            this.name = id;
        }
        
        public static final ValueClass parse(String str) {
            for (ValueClass v : values()) {
                if (v.id.equalsIgnoreCase(str)) {
                    return v;
                }
            }
            return UNKNOWN;
        }
	}
	
	/** Used to differentiate the a priori multiplicity of variables among the VAR group inside StateVector */
	public enum VarType {
		SIMPLE, CONTINUOUS, SYSTEM, CUSTOMDATA, LINK, SUBCOMPONENT, FAKEME, 
		PARENT, PARTOF, ASSOCIATION, SUBLINK,
		SUBSYSTEM, 
        COLOR, SWITCH, LINEPOSITION, ROTATION, SCALE,        
        VISUALVAR,RESOURCE,RESOURCEPOOL,
    	CUSTOM
	}
	
	/** for constraint classification */
	public enum ConstraintType {LOGIC, GEOMETRY,  CALC, 
		MIRROR, CONSTANT, SOFT, SYSTEM, COMPLETER, SIMPLE, VISUAL, FRAME }
    
	/** for geomtericconstraint sub classification */
	public enum GeoConstraintType {
        GEOMETRYCHANGE, 
        JOINT,
        ZONE,
        SCALE
    };

	public enum SimpleConstraintType {
                UNKNOWN("unknown"),
                CONSIMPLE_CONSTANT("constant"),
		CONSIMPLE_MIRROR("mirror"),
		CONSIMPLE_MULTIPLEX("multiplex");
		
		private final String id;
		public String getID() { return id; }
		public String toString() { return id; }
		private SimpleConstraintType(String id) {
				this.id = id;
		}
                
                /**
                 * Unknown or null text maps to UNKNOWN.
                 */
                public static final SimpleConstraintType parse(String str) {
			for (SimpleConstraintType v : values()) {
				if (v.id.equalsIgnoreCase(str))
					return v;
			}
			return UNKNOWN;
		}
	}


}
