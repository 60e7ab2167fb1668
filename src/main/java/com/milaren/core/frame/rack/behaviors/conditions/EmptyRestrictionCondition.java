/*
 * A placeholder restriction that rejects every range and logs each call at info level; the
 * negation flag appears only in toString and does not change the false result.
 */
package com.milaren.core.frame.rack.behaviors.conditions;

import com.milaren.core.frame.rack.Position;
import com.milaren.core.frame.rack.Range2D;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmptyRestrictionCondition extends AbstractRestrictionCondition {

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.rackcompleter." + EmptyRestrictionCondition.class.getSimpleName());

	@Override
	public boolean test(Range2D<Position> range) {
		logger.info("always false condition. Null Object pattern");
		return false;
	}

	@Override
	public String toString() {
		return "EmptyRestrictionCondition [isNegateCondition()=" + isNegateCondition() + "]";
	}

}
