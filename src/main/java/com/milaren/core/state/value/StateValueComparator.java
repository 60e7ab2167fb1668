/*
 * Orders state values through StateCollator and swaps the argument order for descending sorts. A
 * null on either side compares as equal.
 */
package com.milaren.core.state.value;

import com.milaren.core.api.StateValue;
import com.milaren.core.state.StateCollator;

import java.util.Comparator;

public final class StateValueComparator implements Comparator<StateValue> {
	private boolean ascending = true;
	
	public StateValueComparator() { }
	
	public StateValueComparator(boolean ascending) {
		this.ascending = ascending;
	}

	@Override
	public int compare(StateValue v1, StateValue v2) {
		if (v1 == null || v2 == null) {
			return 0;
        }
	
        return ascending ? StateCollator.compare(v1, v2) : StateCollator.compare(v2, v1);
	}
}
