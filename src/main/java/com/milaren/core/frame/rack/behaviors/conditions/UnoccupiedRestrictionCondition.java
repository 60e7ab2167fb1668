/*
 * Tests a range of positions for free slots through the rack controller's navigator, which must be
 * set before test is called.
 */
package com.milaren.core.frame.rack.behaviors.conditions;

import com.milaren.core.frame.rack.Position;
import com.milaren.core.frame.rack.Range2D;

@SuppressWarnings({ "squid:S2326" })
public class UnoccupiedRestrictionCondition extends AbstractRestrictionCondition {

	@SuppressWarnings("PMD.UncommentedEmptyConstructor")
	public UnoccupiedRestrictionCondition() {
	}

	public UnoccupiedRestrictionCondition( boolean negateCondition) {
		super(negateCondition);
	}

	@Override
	public boolean test(Range2D<Position> range) {
		// Without negation, this is true if any position is free; with negation, it is true only
		// if every position is occupied, including for an empty range.
		for (Position pos : range) {
			if (!isOccupied(pos)) {
				return !isNegateCondition();
			}
		}
		return isNegateCondition();
	}

	public boolean isOccupied(Position pos) {
		return rackController.getNavigator().getSlot(pos).isOccupied();
	}
	
	@Override
	public String toString() {
		return "UnoccupiedRestrictionCondition [isNegateCondition()=" + isNegateCondition() + "]";
	}

}
