package com.milaren.core.frame.rack.hooks.resolver;

import com.milaren.core.frame.rack.Position;
import com.milaren.core.frame.rack.Rack;
import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.Range2D;
import com.milaren.core.frame.rack.Rectangle;
import com.milaren.core.frame.rack.hooks.HookContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Purpose of this class is to provide strategy to search possible location to
 * relocate RackElement. RackElement is being mutated via Variable (e.g. STD,
 * HEIGHT, ...). Whenever we are mutating width, we search possible new
 * positions in horizontal axis. Whenever we are mutating height, we search
 * possible new positions in vertical axis.
 */
public class NextLegalPositionResolverMutate extends NextLegalPositionResolver {

	private Rectangle newSize;

	public NextLegalPositionResolverMutate(HookContext data, RackElement elm) {
		super(data, elm);
		newSize = data.getNewSize();
	}

	@Override
	Range2D<Rack.Slot> searchValidRange() {

		Position elmPosition = navigator.getPosition(rackElement);
		List<Function<Rack.Slot, Rack.Slot>> nextSlotFunctions = retrieveNextSlotFunctions();

		if (nextSlotFunctions.isEmpty()) {
			return Range2D.NOT_FOUND;
		}

		// Directions are tried in list order and the first range found wins, so left is preferred
		// over right and above over below.
		for (Function<Rack.Slot, Rack.Slot> func : nextSlotFunctions) {
			Range2D<Rack.Slot> validRange = searchValidRangeAccordingDirection(newSize, elmPosition, func);

			if (!validRange.equals(Range2D.NOT_FOUND)) {
				return validRange;
			}
		}

		return Range2D.NOT_FOUND;
	}

	private List<Function<Rack.Slot, Rack.Slot>> retrieveNextSlotFunctions() {
		Rectangle actualSize = rackElement.getSize();
		List<Function<Rack.Slot, Rack.Slot>> functions = new ArrayList<>();

		// Width counts as mutated when the height is unchanged. This check runs first, so a size
		// with both dimensions unchanged is searched horizontally.
		if (isMutateWidth(actualSize, newSize)) {
			functions.add(navigator::slotLeft);
			functions.add(navigator::slotRight);
			return functions;
		}

		if (isMutateHeight(actualSize, newSize)) {
			functions.add(navigator::slotAbove);
			functions.add(navigator::slotBelow);
			return functions;
		}

		// Both dimensions change, so there is no axis to search; searchValidRange then returns
		// NOT_FOUND.
		return Collections.emptyList();
	}

	private boolean isMutateWidth(Rectangle actualSize, Rectangle mutateSize) {
		return actualSize.height() == mutateSize.height();
	}

	private boolean isMutateHeight(Rectangle actualSize, Rectangle mutateSize) {
		return actualSize.width() == mutateSize.width();
	}

	@Override
	public boolean allowContinueProcess() {
		return true;
	}
}
