/*
 * Sets up FitSpace for a resize: the range starts at the element's current slot but spans the
 * requested new size.
 */
package com.milaren.core.frame.rack.hooks.resolver;

import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.hooks.HookContext;

/**
 * Is invoked with MUTATE hook.
 */
public class FitSpaceMutate extends FitSpace {

	public FitSpaceMutate(HookContext data, RackElement element) {
		super(data, element);
		this.elementSize = data.getNewSize(); // new desired size
		this.elementSlot = navigator.getSlot(element); // position
		this.elementRole = element.getRole(); // Role
	}

	@Override
	public String toString() {
		return "FitSpaceMutate [element=" + element + "]";
	}

	/**
	 * This reverses the base class: after a successful resize the requested change does not go on,
	 * while a failure lets it continue.
	 */
	@Override
	public boolean allowContinueProcess() {
		return !isConflictSolved;
	}

}
