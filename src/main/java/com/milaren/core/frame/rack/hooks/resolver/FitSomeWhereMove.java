/*
 * Reuses the inherited fitting search unchanged, adding only a text form that shows the current
 * and desired positions and the element.
 */
package com.milaren.core.frame.rack.hooks.resolver;

import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.hooks.HookContext;

public class FitSomeWhereMove extends FitSomeWhere {

	public FitSomeWhereMove(HookContext data, RackElement element) {
		super(data, element);
	}
	
	@Override
	public String toString() {
		return "FitSomeWhereMove [currentPosition=" + currentPosition + ", desideredPosition=" + desideredPosition + ", element=" + element
				+ "]";
	}

}
