/*
 * Contract for conditions tested on a range of positions, with a negation flag that
 * implementations apply to their own result.
 */
package com.milaren.core.frame.rack.behaviors.conditions;

import com.milaren.core.frame.rack.Position;
import com.milaren.core.frame.rack.Range2D;
import com.milaren.core.frame.rack.behaviors.RackDependant;

public interface IRestrictionCondition extends RackDependant {
	boolean test(Range2D<Position> range);

	boolean isNegateCondition();
	void setNegateCondition(boolean negateCondition);
}
