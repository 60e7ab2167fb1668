package com.milaren.core.state;

import com.milaren.util.Selectable;

/**
 * All objects wanting to be notified of any state change should implement this interface.
 * Exceptions thrown here are caught and logged by the notifying StateElement.
 */
public abstract interface StateListener {

	/**
	 * tells the listener that the value has changed.
	 * it is up to the listener to cause an event if warranted.
	 * @param selectable the element whose value has changed
	 * @return whether the notice can be considered as having been handled or not. doesn't change the process anyway.
	 */
	public boolean stateValueChanged(Selectable selectable);

	/**
	 * An ID for the listener. just useful to know who is listening
	 * @return identification string meant for human consumption
	 */
	public String getID();
	
}
