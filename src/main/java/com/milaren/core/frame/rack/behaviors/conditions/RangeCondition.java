/*
 * A range condition whose test range is the fixed rectangle between two positions, looked up from
 * the navigator on every test.
 */
package com.milaren.core.frame.rack.behaviors.conditions;

import com.google.common.base.MoreObjects;
import com.milaren.core.frame.rack.Position;
import com.milaren.core.frame.rack.Rack.Slot;
import com.milaren.core.frame.rack.Range2D;

public class RangeCondition extends AbstractRangeCondition {

	private final Position position1;
	private final Position position2;

	/**
	 * A single position is passed as both corners, giving a one-slot test range.
	 */
	public RangeCondition(RangeContainment containment, Position pos) {
		this(containment, pos, pos);
	}

	public RangeCondition(RangeContainment containment, Position pos1, Position pos2) {
		super(containment);
		this.position1 = pos1;
		this.position2 = pos2;
	}

	@Override
	protected Range2D<Slot> getTestRange() {
		// This is recomputed on each call, so the result follows the navigator's current slots.
		return getNavigator().getRange(position1, position2);
	}

	@Override
	public String toString() {
		String range = position1 + "-" + position2;
		return MoreObjects.toStringHelper(RangeCondition.class)
				.add("containment", containment)
				.add("range", range)
				.omitNullValues()
				.toString();
	}
}
