package com.milaren.core.event;

import java.util.EventListener;

/* StateListener listens to all the events emitted by StateVar and StateControl.
 * These events are encapsulated in StateEvents 
 * 
 */
public interface StateListener extends EventListener {
	/**
	 * Receives every StateEvent whatever its type; use getEventType() and getSourceType() to tell
	 * them apart.
	 */
	public void stateChange(StateEvent e);
}
