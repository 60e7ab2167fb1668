/*
 * Declares what a calculation parameter offers: typed value access, a changed flag, a flow
 * direction, conversion to an XML tag and cloning, used by the parameter collections and the
 * controller.
 */
package com.milaren.core.state.calculation;

import com.milaren.core.state.Direction;
import com.milaren.reader.Tag;

public interface CalcParameter
{
	public String getID();
	public boolean isFloat();
	public boolean isInteger();
	public boolean isString();
	public ParameterTypes getValueType();

	public boolean isChanged();

	public int getIntValue();
	public String getStringValue();
	public boolean hasNotBeenCalculated();
	public double getFloatValue();

	public void setIntValue(int value);
	public void setStringValue(String value);
	public void setFloatValue(double value);


	/**
	 * When collections compare inputs, IN and BOTH parameters are compared and OUT parameters are
	 * skipped.
	 */
	Direction getFlow();

	public Tag toXMLTag();
	public Tag toXMLTag(String newname);
	public Object clone();


	/** is there a match with this object */
	boolean match(String text);
}
