package com.milaren.core.state.calculation;

/**
 * implemnt this for object that needs to receive async results
 */
public interface AsyncResultReceiver extends AsyncResultReporter {
	
	/**
	 * check if result from a started calculation has arrived
	 */
	public boolean isReady();
}
