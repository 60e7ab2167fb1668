package com.milaren.core.frame.rack.hooks.resolver;

import com.milaren.core.ComponentState;
import com.milaren.core.frame.rack.Position;
import com.milaren.core.frame.rack.Rack;
import com.milaren.core.frame.rack.RackController;
import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.RackNavigator;
import com.milaren.core.frame.rack.Range2D;
import com.milaren.core.frame.rack.Rectangle;
import com.milaren.core.frame.rack.hooks.HookContext;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Move the component to the first legal insertion range found, where the
 * component has no conflict with other components.
 */
public abstract class NextLegalPositionResolver implements Resolver {

	private static final Logger logger = LoggerFactory.getLogger(NextLegalPositionResolver.class);

	RackController rackController;
	RackElement rackElement;
	RackNavigator navigator;

	public NextLegalPositionResolver(HookContext data, RackElement rackElement) {
		rackController = data.getRackController();
		this.rackElement = rackElement;
		navigator = rackController.getNavigator();
	}

	/**
	 * Search a new place for the component: search a legal insertion range
	 * near the desired position in the same direction of the move.
	 * 
	 * @return A Range2D with a room big enough to the component or
	 *         Range2D.NOT_FOUND if room is not found.
	 */
	abstract Range2D<Rack.Slot> searchValidRange();

	@Override
	public boolean execute() {
		logger.warn("try to find a legal position.");
		Range2D<Rack.Slot> validRange = searchValidRange();
		// NOT_FOUND marks failure. searchValidRange must return it rather than null, since equals
		// is called on the result.
		if (validRange.equals(Range2D.NOT_FOUND)) {
			logger.warn("valid range not found.");
			return false;
		} else {
			logger.warn("valid range found: {}", validRange);
			moveComponent(validRange, rackElement);
			return true;
		}
	}

	/**
	 * From the current slot move forward: if there is no a valid range found
	 * repeat the search with the next slot.
	 */
	Range2D<Rack.Slot> searchValidRangeAccordingDirection(final Rectangle size, final Position position,
			final Function<Rack.Slot, Rack.Slot> retrieveNextSlot) {
		// The search begins at the slot after position, not at position itself. Moving down to row
		// 5 tries rows 6, 7 and so on, until a range is found or the next slot is null.
		Rack.Slot nextSlot = retrieveNextSlot.apply(navigator.getSlot(position));
		Range2D<Rack.Slot> validRange = Range2D.NOT_FOUND;
		while (validRange.equals(Range2D.NOT_FOUND) && nextSlot != null) {
			validRange = navigator.findLegalInsertionRange(size, nextSlot, rackElement, true);
			nextSlot = retrieveNextSlot.apply(nextSlot);
		}
		return validRange;
	}

	void moveComponent(Range2D<Rack.Slot> validRange, RackElement elm) {
		// The element is moved to the first slot yielded by the range's iterator.
		Rack.Slot validSlot = validRange.iterator().next();
		Position validPosition = navigator.getPosition(validSlot);
		// The current position is read before the move, since moveRackElement needs both ends.
		Position currentPosition = navigator.getPosition(elm);
		
		rackController.moveRackElement(currentPosition, validPosition);
		rackController.updateGeometricSizeVariables();
		ComponentState owner = rackController.getOwner();
		if (owner.getWorld().getCurrentComponent() != null) {
			owner.getWorld().getCurrentComponent().showPicked(true);
		}
	}

}
