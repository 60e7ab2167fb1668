/*
 * Accepts a component when it occupies at least one slot on a chosen edge row or column of the
 * navigator's overall range.
 */
package com.milaren.core.frame.rack.behaviors.conditions;

import com.milaren.core.ComponentState;
import com.milaren.core.frame.rack.Rack.Slot;
import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.RackNavigator;
import com.milaren.core.frame.rack.Range2D;
import com.milaren.core.frame.rack.behaviors.Anchor;

public class RackAnchorCondition extends AbstractCondition {

	private Anchor anchor;

	public RackAnchorCondition(Anchor anchor) {
		this.anchor = anchor;
	}

	@Override
	public boolean test(ComponentState comp) {
		RackNavigator navigator = getRackController().getNavigator();
		// The no-argument getRange result is reduced by getAnchorSlots to a single row or column.
		Range2D<Slot> anchorSlots = getAnchorSlots(anchor, navigator.getRange());
		RackElement rackElement = getRackController().getRackElement(comp);
		Range2D<Slot> componentRange = navigator.getRange(rackElement);
		// Example: with a BOTTOM anchor, a component passes if any of its slots is in the last
		// row.
		for (Slot slot : componentRange) {
			if (anchorSlots.contains(slot)) {
				return true;
			}
		}
		return false;
	}

	private Range2D<Slot> getAnchorSlots(Anchor rackAnchor, Range2D<Slot> slots) {
		// BOTTOM maps to the last row, LEFT to the first column and RIGHT to the last column;
		// every other anchor falls through to the first row.
		switch (rackAnchor) {
			case BOTTOM:
				return slots.lastRow();
			case LEFT:
				return slots.firstCol();
			case RIGHT:
				return slots.lastCol();
		}
		return slots.firstRow();
	}

	/**
	 *
	 * @return always false
	 */
	@Override
	public boolean supportsDisconnectedEvaluation() {
		return false;
	}

	@Override
	public String toString() {
		return "AnchorCondition [anchor=" + anchor + "]";
	}

}
