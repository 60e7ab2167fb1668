package com.milaren.core.state.calculation;

/**
 * implement this to get information on calculated values from asyncronous 
 * external calculations
 */
public interface AsyncCalcListener {
	/**
	 * 
	 * @param isValid is the new result valid or outdated/not responding
	 * @param result the calculation result. has same interface as normal parameter
	 * collection
	 */
	public void receiveResult(boolean isValid, CalcParameterCollection result);
	

}
