package com.milaren.core.frame.rack;

/**
 * It has a single abstract method, so a lambda or method reference can serve as a listener.
 */
public interface RackControllerListener {

	/**
	 * Response to notification by rack controller.
	 */
	public void update(RackEvent rackEvent);
	
}
