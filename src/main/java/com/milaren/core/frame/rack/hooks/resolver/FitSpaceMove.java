/*
 * Sets up FitSpace for a move: the range starts at the slot of the requested new position but
 * keeps the element's current size, so the element is resized to the free space at its
 * destination.
 */
package com.milaren.core.frame.rack.hooks.resolver;

import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.hooks.HookContext;

/**
 * Is invoked with MOVE hook.
 */
public class FitSpaceMove extends FitSpace {

	public FitSpaceMove(HookContext data, RackElement element) {
		super(data, element);
		this.elementSize = element.getSize(); // current size
		this.elementSlot = navigator.getSlot(data.getNewPosition()); // new position
		this.elementRole = element.getRole(); // Role
	}

	@Override
	public String toString() {
		return "FitSpaceMove [element=" + element + "]";
	}
}
