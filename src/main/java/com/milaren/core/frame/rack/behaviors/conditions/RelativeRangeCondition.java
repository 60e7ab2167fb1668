/*
 * A range condition whose test range comes from a source component: the range beside one border of
 * that component. getTestRange checks that the source is in the rack and resolves its element and
 * slot range. It then asks the navigator for the range to the right of the source's last column.
 */
package com.milaren.core.frame.rack.behaviors.conditions;

import com.google.common.base.MoreObjects;
import com.milaren.core.ComponentState;
import com.milaren.core.frame.rack.Rack.Slot;
import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.Range2D;
import com.milaren.core.frame.rack.behaviors.Border;
import com.milaren.core.frame.rack.behaviors.ComponentDependant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelativeRangeCondition extends AbstractRangeCondition implements ComponentDependant {

	private static final Logger logger = LoggerFactory.getLogger(RelativeRangeCondition.class);

	/** the reference component */
	private final ComponentState source;

	/** the border on the source component */
	private final Border sourceBorder;

	public RelativeRangeCondition(RangeContainment containment, ComponentState source, Border sourceBorder) {
		super(containment);
		this.source = source;
		this.sourceBorder = sourceBorder;
	}

	@Override
	protected Range2D<Slot> getTestRange() {
		// A source missing from the rack components yields Range2D.NOT_FOUND, which is still
		// compared normally; a missing element yields null, which the base test turns into false.
		if (!getRackController().getRackComponents().contains(source)) {
			return Range2D.NOT_FOUND;
		}
		RackElement sourceElm = getRackController().getRackElement(source);
		if (sourceElm == null) {
			return null;
		}
		return getRelativeRange(sourceElm, sourceBorder);
	}

	private Range2D<Slot> getRelativeRange(RackElement element, Border border) {
		Range2D<Slot> compRange = getNavigator().getRange(element);		 
		Range2D<Slot> testRange;
		
		switch (border) {
		case RIGHT:
			testRange = getNavigator().rightRange(compRange.lastCol());
			break;
		// Any border other than RIGHT logs an error and returns null, so the condition evaluates
		// to false.
		default:
			logger.error("Not implemented for: " + border);
			testRange = null;
		}
		return testRange;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(RelativeRangeCondition.class)
				.add("containment", containment)
				.add("source", source)
				.add("sourceBorder", sourceBorder)
				.toString();
	}

}
