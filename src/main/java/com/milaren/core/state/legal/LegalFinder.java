/*
 * Base type for the strategies that report which values a component may take per control: legals()
 * covers all eligible controls and legals(String) covers one named control. The final helpers read
 * the values from the control itself and wrap them in a LegalMap.
 */
package com.milaren.core.state.legal;

import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateValue;

import java.util.List;

public abstract class LegalFinder {
	
	public abstract LegalMap legals();
	
	public abstract LegalMap legals(String ctr);

	final LegalMap createResultForSingleControl(StateControl ctr) {
		return wrapResult(ctr, getLegalValuesFor(ctr));
	}
	
	final List<StateValue> getLegalValuesFor(StateControl ctr) {
		return ctr.getLegalValues();
	}
	
	/**
	 * An empty value list yields the shared empty map rather than a map holding the control with
	 * no values, so callers can't tell a missing control from one without legal values.
	 */
	final LegalMap wrapResult(StateControl ctr, List<StateValue> values) {
		if (values.isEmpty()) return LegalMap.emptyMap();
		LegalMap result = new LegalMap();
		result.put(ctr, values);
		return result;
	}
}
