/*
 * Tests a range of positions against an inclusive rectangle from pos1 to pos2; negation is applied
 * to each position before the any-match in test.
 */
package com.milaren.core.frame.rack.behaviors.conditions;

import com.google.common.base.MoreObjects;
import com.milaren.core.frame.rack.Position;
import com.milaren.core.frame.rack.Range2D;

public class RangeRestrictionCondition extends AbstractRestrictionCondition {
	private Position pos1;
	private Position pos2;

	public RangeRestrictionCondition(Position pos1, Position pos2, boolean negateCondition) {
		this(pos1, pos2);
		setNegateCondition(negateCondition);
	}

	public RangeRestrictionCondition(Position pos1, Position pos2) {
		this.pos1 = pos1;
		this.pos2 = pos2;
	}

	@Override
	public boolean test(Range2D<Position> range) {
		// Returns true as soon as one position passes, and an empty range is always false. With
		// negation, this means some position lies outside the rectangle.
		for (Position pos : range) {
			if (isWithinRange(pos)) {
				return true;
			}
		}
		return false;
	}

	public boolean isWithinRange(Position pos) {
		// Bounds are inclusive, with pos1 as the lower corner: for pos1 (1,1) and pos2 (3,3),
		// (3,2) is inside and (2,4) is not.
		boolean result = pos.x >= pos1.x && pos.y >= pos1.y
				&& pos.x <= pos2.x && pos.y <= pos2.y;
		return isNegateCondition() ? !result : result;
	}
	
	@Override
	public String toString() {
		String range = pos1 + "-" + pos2;
		return MoreObjects.toStringHelper(RangeRestrictionCondition.class)
				.add("range", range)
				.add("negate", isNegateCondition())
				.toString();
	}

}
