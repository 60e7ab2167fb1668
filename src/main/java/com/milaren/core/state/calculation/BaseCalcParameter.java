package com.milaren.core.state.calculation;

import com.milaren.core.api.StateValue;
import com.milaren.core.state.StateConstants;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common abstract base class for calculation parameters
 * implements the most basic (and common) functionality
 */
public abstract class BaseCalcParameter implements CalcParameter, Cloneable {
	private static final Logger logger = LoggerFactory.getLogger(BaseCalcParameter.class.getName());
	private String id;
	
	
	/**
	 * set the selected value
	 * @param v
	 */
	public abstract void setSelValue(StateValue v);
	
	/**
	 * @param list set the legal string values for this parameter, the 
	 * domain will be determined by the range ob these values
	 */
	public abstract void setLegalStringValues(final List<String> list);


	public abstract List<StateValue> ctrlGetLegalValues();
	public abstract List<StateValue> getDomain();
	public abstract void setDomain(final List<StateValue> domain);
	
	
	public abstract void update(final CalculationConstraint c);
	
	/**
	 * assign values from another similar object
	 * @param from
	 */
	public abstract void assign(final CalcParameter from);
	
	/** is this a parameter defined by a table or not */
	public abstract boolean isTable();
	
	
	public final void setID(final String id) {
		this.id = id;
	}
	
	/* (non-Javadoc)
	 * @see com.milaren.core.state.calculation.CalcParameter#getID()
	 */
	@Override
	public final String getID() {
		return id;
	}
	


	/**
	 * A new parameter starts unchanged and valid until these flags are set.
	 */
	private boolean changed = false;

	public void setChanged(final boolean changed) {
		this.changed = changed;
	}
	
	/* (non-Javadoc)
	 * @see com.milaren.core.state.calculation.CalcParameter#isChanged()
	 */
	@Override
	public boolean isChanged() {
		return changed;
	}


	private boolean invalid = false;
	
	/**
	 * set the invalid flag -i.e. say somethign about this 
	 * parameter's validity/inconsistency
	 * @param bool a new value
	 */
	public void setInvalid(final boolean bool) {
		invalid = bool;
	}
	
	/**
	 * is this parameter set invalid
	 * @return true if invalid
	 */
	public boolean isInvalid() {
		return invalid;
	}
	



	
	@Override
	public String toString() {
		return id + "(" + getStringValue() + ")";
	}
	
	/* (non-Javadoc)
	 * @see com.milaren.core.state.calculation.CalcParameter#clone()
	 */
	@Override
	public Object clone() {
		Object res = null;
		try {
			// This class implements Cloneable, so Object.clone succeeds and makes a shallow field
			// copy. The null return after the catch is reached only if that fails.
			res = super.clone();
		} catch (CloneNotSupportedException e) {
			logger.error("Can not clone parameter. Returning null");
		}
		return res;
	}
	
	/**
	 * Returns null when "valuetype" is missing. Only "table" creates a table parameter; any other
	 * value, including an unknown one, creates a StdCalcParameter.
	 */
	public static BaseCalcParameter createFromTag(final Tag tag) {
//		TODO: check this constructor - and the table special - we will just assume
		//tag is of type "param" in all cases
		//should rather have a dedicated reader
		final String valuetype = tag.getParameter("valuetype");
		if(valuetype==null) {
			logger.error("value has no type : {}", tag.toXML());
			return null;
		}
		if(valuetype.equals("table")) {
			return TableCalcParameter.createTableFromTag(tag);
		} 
		//we can create in the other way
		return StdCalcParameter.createParamFromTag(tag);
	}
	
	public static BaseCalcParameter createFromConstraint(final CalculationConstraint con) {
		// Only VAL_TABLE gives a table parameter; every other value type gives a StdCalcParameter.
		if(con.getValueType()==StateConstants.ValueType.VAL_TABLE) {
			logger.trace(DebugController.TEST,"PROVISIONAL IMPLEMENTATION - testily creating here : {}",con);
			return TableCalcParameter.create(con);
		} else {
			return new StdCalcParameter(con);
		}
	}
	
	@Override
	public Tag toXMLTag() {
		// "param" is the tag name createFromTag assumes when reading back.
		return toXMLTag("param");
	}
	
	
	
	
}
