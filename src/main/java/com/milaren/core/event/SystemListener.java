/*
 * Callback invoked with every SystemEvent fired to the registered listener.
 */
package com.milaren.core.event;

public interface SystemListener {

	public void eventFired(SystemEvent e);

}
