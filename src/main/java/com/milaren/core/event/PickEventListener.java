/*
 * Callback that receives every PickEvent fired to a registered listener.
 */
package com.milaren.core.event;

public interface PickEventListener {
	public void pickevent(PickEvent event);
}
