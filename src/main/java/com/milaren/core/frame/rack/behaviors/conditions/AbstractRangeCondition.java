/*
 * Evaluates a component by comparing the slots it occupies against a test range chosen by a
 * subclass. test looks up the component's range through the controller and navigator, then asks
 * getTestRange for the other range. compareRanges walks the component's slots and applies the
 * RangeContainment rule. A null test range makes the condition false.
 */
package com.milaren.core.frame.rack.behaviors.conditions;

import com.milaren.core.ComponentState;
import com.milaren.core.frame.rack.Rack.Slot;
import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.Range2D;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRangeCondition extends AbstractCondition {

	private static final Logger logger = LoggerFactory.getLogger(AbstractRangeCondition.class);

	public enum RangeContainment {
		FULLY_CONTAINED, PARTLY_CONTAINED, NOT_CONTAINED
	}

	protected final RangeContainment containment;

	public AbstractRangeCondition(RangeContainment containment) {
		this.containment = containment;
	}

	@Override
	public boolean test(ComponentState comp) {
		Range2D<Slot> compRange = getComponentRange(comp);
		Range2D<Slot> testRange = getTestRange();

		if (testRange == null) {
			logger.error(DebugController.DEV, "Unhandled situation. Condition will evaluate to false.");
			return false;
		}

		return compareRanges(compRange, testRange);
	}

	private Range2D<Slot> getComponentRange(ComponentState comp) {
		RackElement elm = getRackController().getRackElement(comp);
		return getNavigator().getRange(elm);
	}

	protected abstract Range2D<Slot> getTestRange();

	/**
	 * FULLY_CONTAINED fails on the first slot outside the test range, NOT_CONTAINED fails on the
	 * first slot inside, and PARTLY_CONTAINED succeeds on the first slot inside. Example: for
	 * component slots A and B with only A in the test range, these give false, false and true.
	 */
	private boolean compareRanges(Range2D<Slot> compRange, Range2D<Slot> testRange) {
		for (Slot s : compRange) {
			boolean contained = testRange.contains(s);
			switch (containment) {
				case FULLY_CONTAINED:
					if (!contained) {
						return false;
					}
					break;
				case NOT_CONTAINED:
					if (contained) {
						return false;
					}
					break;
				case PARTLY_CONTAINED:
					if (contained) {
						return true;
					}
					break;
			}
		}

		// no slot decided the result early
		switch (containment) {
			// An empty component range therefore yields true for FULLY_CONTAINED and NOT_CONTAINED
			// and false for PARTLY_CONTAINED.
			case FULLY_CONTAINED:
			case NOT_CONTAINED:
				return true;
			case PARTLY_CONTAINED:
				return false;
		}
		logger.error(DebugController.DEV, RangeContainment.class.getSimpleName() + "-type not supported: {}", containment);
		return false;
	}

	@Override
	public boolean supportsDisconnectedEvaluation() {
		return false;
	}

}
