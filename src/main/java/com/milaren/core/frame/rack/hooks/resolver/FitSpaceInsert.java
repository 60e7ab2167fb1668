/*
 * Sets up FitSpace for an insert: the range to fill starts at the element's current slot and spans
 * its current size, with occupancy checked against the element's own role.
 */
package com.milaren.core.frame.rack.hooks.resolver;

import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.hooks.HookContext;

/**
 * Is invoked with INSERT hook.
 */
public class FitSpaceInsert extends FitSpace {

	public FitSpaceInsert(HookContext data, RackElement element) {
		super(data, element);
		this.elementSize = element.getSize(); // current size
		this.elementSlot = navigator.getSlot(element); // position
		this.elementRole = element.getRole(); // Role
	}

	@Override
	public String toString() {
		return "FitSpaceInsert [element=" + element + "]";
	}

}
