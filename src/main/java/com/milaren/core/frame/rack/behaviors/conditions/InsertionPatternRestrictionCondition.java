/*
 * Allows a range only when its first position lies on an arithmetic pattern along one axis: start,
 * start plus jump, and so on.
 */
package com.milaren.core.frame.rack.behaviors.conditions;

import com.milaren.core.frame.rack.Axis;
import com.milaren.core.frame.rack.Position;
import com.milaren.core.frame.rack.Range2D;

public class InsertionPatternRestrictionCondition extends AbstractRestrictionCondition {
	
	private final int start;
	private final int jump;
	private final Axis axis;
	
	public InsertionPatternRestrictionCondition(int start, int jump, Axis axis) {
		super();
		this.start = start;
		this.jump = jump;
		this.axis = axis;
	}

	@Override
	public boolean test(Range2D<Position> range) {
		if (range.isEmpty()) {
			// An empty range gives false, or true when negated.
			return isNegateCondition();
		}
		Position insertionPos = range.getFirst();
			
		boolean result = isInsertionAllowed(insertionPos);
		return isNegateCondition() ? !result : result;
	}

	private boolean isInsertionAllowed(Position position) {
		int posCoord = position.get(axis);
		
		// Example: start 1 and jump 2 visit 1, 3, 5, so coordinate 5 is allowed and 4 is not; a
		// coordinate below start is never allowed.
		for (int insertion = start; insertion <= posCoord; insertion += jump) {
			if (insertion == posCoord) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public String toString() {
		return "PatternRestrictionCondition [start=" + start + ", jump=" + jump + ", axis=" + axis + ", isNegateCondition()=" + isNegateCondition() + "]";
	}
}
