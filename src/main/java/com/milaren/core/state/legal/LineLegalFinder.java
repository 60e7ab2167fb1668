/*
 * Offers only the values of the component's line inserter. legals() finds the first
 * component-valued LineInsertControl in the public state vector and returns its legal values, or
 * the shared empty map when there is no such control or it has no values. Single-control lookups
 * by name use the inherited SensorLegalFinder logic.
 */
package com.milaren.core.state.legal;

import com.milaren.core.ComponentState;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.StateControl;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.custom.LineInsertControl;

import java.util.Collection;

@Deprecated
class LineLegalFinder extends SensorLegalFinder {

	public LineLegalFinder(BaseComponent context) {
		super(context);
	}

	@Override
	public LegalMap legals() {
		LineInsertControl lineInsert = getLineInserter();
		if (lineInsert != null) {
			return createResultForSingleControl(lineInsert);
		}
		return LegalMap.emptyMap();
	}
	
	
	private LineInsertControl getLineInserter() {
		// Requires the context to be a ComponentState, otherwise the cast throws a
		// ClassCastException.
		ComponentState c = (ComponentState)context;
		Collection<StateControl> v = c.getStateVector().getPublicList();
		for (StateControl ctr : v) {
			if (ctr.getValueType() == StateConstants.ValueType.VAL_COMPONENT && ctr instanceof LineInsertControl) {
				return (LineInsertControl)ctr;
			}
		}
		return null;
	}

}
