/*
 * Checks that the slots just beyond one border of a component's range are free. test resolves the
 * component's slot range and takes the edge row or column facing the chosen Border. It steps one
 * slot outward from each edge slot through the navigator and asks RackValidator whether that slot
 * is unoccupied.
 */
package com.milaren.core.frame.rack.behaviors.conditions;

import com.google.common.base.MoreObjects;
import com.milaren.core.ComponentState;
import com.milaren.core.frame.rack.Rack.Slot;
import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.RackNavigator;
import com.milaren.core.frame.rack.RackValidator;
import com.milaren.core.frame.rack.Range2D;
import com.milaren.core.frame.rack.behaviors.Border;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmptyNeighborRangeCondition extends AbstractCondition {

	private static final Logger logger = LoggerFactory.getLogger(EmptyNeighborRangeCondition.class);

	private Border border;

	public EmptyNeighborRangeCondition(Border border) {
		this.border = border;
	}

	@Override
	public boolean test(ComponentState comp) {
		RackElement elm = getRackController().getRackElement(comp);
		RackNavigator nav = getNavigator();
		Range2D<Slot> slots = nav.getRange(elm);

		// Any occupied outer slot makes the result false at once. Example: with border ABOVE and a
		// component spanning two columns, the two slots directly above its first row are checked.
		switch (border) {
			case ABOVE:
				for (Slot s : slots.firstRow()) {
					if (!RackValidator.isUnoccupied(nav.slotAbove(s))) {
						return false;
					}
				}
				break;
			case BELOW:
				for (Slot s : slots.lastRow()) {
					if (!RackValidator.isUnoccupied(nav.slotBelow(s))) {
						return false;
					}
				}
				break;
			case LEFT:
				for (Slot s : slots.firstCol()) {
					if (!RackValidator.isUnoccupied(nav.slotLeft(s))) {
						return false;
					}
				}
				break;
			case RIGHT:
				for (Slot s : slots.lastCol()) {
					if (!RackValidator.isUnoccupied(nav.slotRight(s))) {
						return false;
					}
				}
				break;
			// A border not handled above is logged, and the method falls through to true.
			default:
				logger.error("Unsupported border: {}", border);
		}

		return true;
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
		return MoreObjects.toStringHelper(EmptyNeighborRangeCondition.class)
				.add("border", border)
				.toString();
	}

}
