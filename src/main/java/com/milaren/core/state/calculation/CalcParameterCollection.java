package com.milaren.core.state.calculation;

import java.util.Iterator;

/**
 * A calculation's parameters, looked up by id. A missing id yields null.
 */
public interface CalcParameterCollection extends Iterable<CalcParameter>
{
	@Override
	public Iterator<CalcParameter> iterator();

	public int size();

	/** @param paramID id of the parameter to find
	 * @return the parameter, or null if there is none with that id */
	CalcParameter getParameter(String paramID);
}
