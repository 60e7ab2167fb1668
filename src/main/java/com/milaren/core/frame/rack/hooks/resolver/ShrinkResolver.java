/*
 * Shrinks a rack element along the axis where space ran out, so that its far edge ends at the
 * availability value from the hook context. execute computes the new size from the element's
 * current position. It accepts that size only if it appears among the size variable's legal
 * values, then sets it. The result is the outcome of that set, and other resolvers may still run
 * afterwards.
 */
package com.milaren.core.frame.rack.hooks.resolver;

import com.milaren.core.frame.rack.Axis;
import com.milaren.core.frame.rack.Position;
import com.milaren.core.frame.rack.RackController;
import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.RackNavigator;
import com.milaren.core.frame.rack.SizeHelper;
import com.milaren.core.frame.rack.hooks.HookContext;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.value.StateValueUtils;

/**
 * When available space on X or Y axis is lower than rack element's actual size,
 * then we want to REDUCE its dimension, setting it according to available space
 * on rack.
 * 
 */
public class ShrinkResolver implements Resolver {

	private RackController rackController;
	private SizeHelper sizeHelper;
	private RackElement element;
	private Axis availabilityAxis;
	private int availabilityValue;

	public ShrinkResolver(HookContext data, RackElement element) {
		this.rackController = data.getRackController();
		this.sizeHelper = rackController.getSizeHelper();
		this.element = element;
		this.availabilityAxis = data.getAvailabilityAxis();
		this.availabilityValue = data.getAvailabilityValue();
	}

	@Override
	public boolean execute() {
		StateVar sizeVar = sizeHelper.getSizeVar(element.getComponent(), availabilityAxis);

		String newSizeValue = calculateNewSizeValue(element);

		// Legal values are compared as strings, so the computed number must match a legal value's
		// string form exactly.
		boolean islegalValue = StateValueUtils.valuesToStrings(sizeVar.getLegalValues()).contains(newSizeValue);

		if (!islegalValue) {
			return false;
		}

		return sizeVar.setValue(newSizeValue);
	}

	private String calculateNewSizeValue(RackElement elm) {

		RackNavigator navigator = rackController.getNavigator();
		Position elmPosition = navigator.getPosition(elm);

		// Any axis other than X uses the Y coordinate.
		int position = Axis.X.equals(availabilityAxis) ? elmPosition.x : elmPosition.y;

		// Inclusive span from the position to the limit: a position of 3 with an availability of
		// 10 gives 10 - 3 + 1 = 8. A position beyond the limit yields zero or less, which is
		// applied only if that string is a legal value.
		int newSizeValue = availabilityValue - position + 1;
		return String.valueOf(newSizeValue);
	}

	@Override
	public String toString() {
		return "ShrinkResolver [element=" + element + ", availabilityAxis=" + availabilityAxis
				+ ", availabilityValue=" + availabilityValue + "]";
	}

	@Override
	public boolean allowContinueProcess() {
		return true;
	}
}
