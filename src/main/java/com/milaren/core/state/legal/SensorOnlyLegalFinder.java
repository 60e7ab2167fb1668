/*
 * Offers only the values of the first InsertFreeControl in the component's public state vector, or
 * the shared empty map if there is none; getFinder uses it for the SENSORONLY behavior.
 */
package com.milaren.core.state.legal;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.StateControl;
import com.milaren.core.state.custom.InsertFreeControl;

import java.util.Collection;

class SensorOnlyLegalFinder extends SensorLegalFinder {
	public SensorOnlyLegalFinder(BaseComponent context) {
		super(context);
	}

	@Override
	public LegalMap legals() {
		Collection<StateControl> v = context.getStateVector().getPublicList();
		for (StateControl ctr : v) {
			if (ctr instanceof InsertFreeControl) {
				return createResultForSingleControl(ctr);
			}
		}
		return LegalMap.emptyMap();
	}
}
