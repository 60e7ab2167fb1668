package com.milaren.core.frame.rack.hooks.resolver;

import com.milaren.core.frame.rack.Axis;
import com.milaren.core.frame.rack.Position;
import com.milaren.core.frame.rack.Rack;
import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.Range2D;
import com.milaren.core.frame.rack.Rectangle;
import com.milaren.core.frame.rack.hooks.HookContext;

/**
 * Resize Rack may cause, that some RackElements have to be relocated if their
 * actual position overflows out of rack. Here we are searching for next legal
 * position on Rack's axis (Y or X).
 */
public class NextLegalPositionResolverResizeRack extends NextLegalPositionResolver {

	private Axis axis;
	private int availabilityValue;

	public NextLegalPositionResolverResizeRack(HookContext data, RackElement elm) {
		super(data, elm);
		axis = data.getAvailabilityAxis();
		availabilityValue = data.getAvailabilityValue();
	}

	@Override
	Range2D<Rack.Slot> searchValidRange() {
		Position oldPosition = navigator.getPosition(rackElement);
		Rectangle elmSize = rackElement.getSize();

		// Any axis other than Y, including null, takes the X branch.
		if (Axis.Y.equals(axis)) {
			// Example: availabilityValue 10 and height 3 give a start y of 9, from which the
			// search moves upward with slotAbove. The element keeps its x.
			Position startPosition = Position.of(oldPosition.x, availabilityValue - rackElement.getSize().height() + 2);

			return searchValidRangeAccordingDirection(elmSize, startPosition, navigator::slotAbove);
		} else {
			// Same arithmetic on the X axis, keeping y: availabilityValue 10 and width 3 give a
			// start x of 9, and the search moves left.
			Position startPosition = Position.of(availabilityValue - rackElement.getSize().width() + 2, oldPosition.y);

			return searchValidRangeAccordingDirection(elmSize, startPosition, navigator::slotLeft);
		}
	}

	@Override
	public String toString() {
		return "NextLegalPositionResolverResizeRack [rackElement=" + rackElement + ", axis=" + axis
				+ ", availabilityValue=" + availabilityValue + "]";
	}

	@Override
	public boolean allowContinueProcess() {
		return true;
	}
}
