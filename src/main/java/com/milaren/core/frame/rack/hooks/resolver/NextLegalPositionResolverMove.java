/*
 * Picks the search direction for a MOVE from how the element's old position relates to the
 * requested one, then scans slots beyond the requested position in that direction for a legal
 * range. Diagonal moves, where both coordinates differ, return NOT_FOUND.
 */
package com.milaren.core.frame.rack.hooks.resolver;

import com.milaren.core.frame.rack.Position;
import com.milaren.core.frame.rack.Rack;
import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.Range2D;
import com.milaren.core.frame.rack.Rectangle;
import com.milaren.core.frame.rack.hooks.HookContext;

/**
 * Same behavior of {@link NextLegalPositionResolver} but apply to
 * {@link com.milaren.core.frame.rack.hooks.HookPoint#MOVE} event.
 */
public class NextLegalPositionResolverMove extends NextLegalPositionResolver {

	private Position newPosition;

	public NextLegalPositionResolverMove(HookContext data, RackElement elm) {
		super(data, elm);
		newPosition = data.getNewPosition();
	}

	@Override
	Range2D<Rack.Slot> searchValidRange() {
		Position oldPosition = navigator.getPosition(rackElement);
		Rectangle elmSize = rackElement.getSize();
		// For example, old (2,1) and new (2,4) share x and y grew, so the search walks downward
		// with slotBelow. The step function is applied before the first search, so the requested
		// slot itself is never tried.
		if (oldPosition.x == newPosition.x) {
			// move the component vertically.
			if (oldPosition.y < newPosition.y) { // bottom
				return searchValidRangeAccordingDirection(elmSize, newPosition, navigator::slotBelow);
			} else { // top
				return searchValidRangeAccordingDirection(elmSize, newPosition, navigator::slotAbove);

			}
		} else if (oldPosition.y == newPosition.y) {
			// move the component horizontally.
			if (oldPosition.x < newPosition.x) { // right
				return searchValidRangeAccordingDirection(elmSize, newPosition, navigator::slotRight);
			} else { // left
				return searchValidRangeAccordingDirection(elmSize, newPosition, navigator::slotLeft);

			}
		}
		return Range2D.NOT_FOUND;
	}

	@Override
	public String toString() {
		return "NextLegalPositionResolverMove [rackElement=" + rackElement + ", newPosition=" + newPosition + "]";
	}


}
