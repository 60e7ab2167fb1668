package com.milaren.core.state.calculation;

/**
 * AsyncExternalCalculation replaces its listener and replays any stored output immediately.
 */
public interface AsyncResultReporter {


	
	/**
	 * The listener is notified upon calculating ready. May only have
	 * one listener at the time
	 */
	public void setListener(AsyncCalcListener listener);

}
