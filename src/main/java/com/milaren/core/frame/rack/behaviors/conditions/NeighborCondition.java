/*
 * Accepts a component when any component touching it from outside passes the wrapped condition.
 * test resolves the component's slot range and checks the slots directly above the first row,
 * below the last row, left of the first column and right of the last column, in that order. It
 * stops at the first match. A neighbouring slot may hold several occupations, and each one's
 * component value is tested.
 */
package com.milaren.core.frame.rack.behaviors.conditions;

import com.milaren.core.ComponentState;
import com.milaren.core.api.Role;
import com.milaren.core.frame.rack.Rack.Slot;
import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.RackNavigator;
import com.milaren.core.frame.rack.Range2D;

import java.util.Arrays;
import java.util.Collection;

public class NeighborCondition extends AbstractCondition {

	/**
	 * The inner condition is applied to the neighbours, not to the component passed to test.
	 */
	private final ICondition condition;
	private Collection<NeighborBorder> borders;

	public enum NeighborBorder {
		ANY, ABOVE, BELOW, LEFT, RIGHT
	}

	public NeighborCondition(ICondition condition) {
		this.condition = condition;
		this.borders = Arrays.asList(NeighborBorder.ANY);
	}

	public NeighborCondition(ICondition condition, NeighborBorder... nd) throws Exception { // NOSONAR not implemented yet
		throw new Exception("Don't use this constructor");
	}

	@Override
	public boolean test(ComponentState comp) {
		RackElement elm = getRackController().getRackElement(comp);
		RackNavigator nav = getRackController().getNavigator();
		Range2D<Slot> slots = nav.getRange(elm);

		for (Slot s : slots.firstRow()) {
			if (testSlot(nav.slotAbove(s))) {
				return true;
			}
		}
		for (Slot s : slots.lastRow()) {
			if (testSlot(nav.slotBelow(s))) {
				return true;
			}
		}
		for (Slot s : slots.firstCol()) {
			if (testSlot(nav.slotLeft(s))) {
				return true;
			}
		}
		for (Slot s : slots.lastCol()) {
			if (testSlot(nav.slotRight(s))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A null slot counts as no match, as does an occupation whose component value is null.
	 */
	private boolean testSlot(Slot s) {
		if (s != null) {
			for (Role r : s.occupations()) {
				ComponentState c = (ComponentState) r.getComponentValue();
				if (c != null) {
					if (condition.test(c)) {
						return true;
					} // else it does not match ... continue
				}
			}
		}
		return false;
	}

	@Override
	public boolean supportsDisconnectedEvaluation() {
		return false;
	}

	@Override
	public String toString() {
		return "NeighborCondition [condition=" + condition + ", borders=" + borders + "]";
	}
}
