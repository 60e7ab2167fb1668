/*
 * Builds the legal-value map for a component by scanning its public state vector for
 * component-valued controls and typical inserters. At construction it records which roles are
 * driven by a typical inserter, so that legals() can skip those roles and offer only the inserter.
 * Each remaining control must pass shouldAllow from the parent class and the include/exclude role
 * lists before its legal values are added.
 */
package com.milaren.core.state.legal;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateValue;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.TypicalInsertControl;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DefaultLegalFinder extends SensorLegalFinder {
	
	private final static Logger logger = LoggerFactory.getLogger("com.milaren.core.state.legal.DefaultLegalFinder");

	private final List<String> excluderoles;
	private final List<String> includeroles;
	/**
	 * Maps each role (the controllee) to the typical inserter that drives it; filled once in the
	 * constructor and read only by isTypicalRole.
	 */
	private final HashMap<StateControl, TypicalInsertControl> typicalRoleMap = new HashMap<StateControl, TypicalInsertControl>();

	public DefaultLegalFinder(BaseComponent context, List<String> includelist, List<String> excludelist) {
		super(context);
		includeroles = includelist;
		excluderoles = excludelist;
		initTypicalInsertControlMap(context);
	}

	private void initTypicalInsertControlMap(BaseComponent context) {
		Collection<StateControl> v = context.getStateVector().getPublicList();
		for (StateControl ctr : v) {
			if (ctr instanceof TypicalInsertControl) {
				TypicalInsertControl typCtr = (TypicalInsertControl) ctr;
				// If two inserters share one controllee, the later one in the public list replaces
				// the earlier entry.
				StateControl role = typCtr.getControllee();
				typicalRoleMap.put(role, typCtr);
			}
		}
	}
	
	private boolean isTypicalRole(StateControl ctr) {
		return typicalRoleMap.containsKey(ctr);
	}
	
	@Override
	public LegalMap legals() {
		LegalMap result = new LegalMap();
		Collection<StateControl> v = context.getStateVector().getPublicList();
		for (StateControl ctr : v) {
			// Controls that are neither component-valued nor typical inserters are never offered,
			// whatever the role lists say.
			if (ctr.getValueType() == StateConstants.ValueType.VAL_COMPONENT || ctr instanceof TypicalInsertControl) {
				// component-valued control or typical inserter
				// skip roles that are driven by a typical inserter
				if (!isTypicalRole(ctr)) {
					// shouldAllow keeps only empty roles and inserters; isExcluded then applies
					// the configured role lists by control ID.
					if (shouldAllow(ctr) && !isExcluded(ctr)) {
						List<StateValue> values = getLegalValuesFor(ctr);
						result.put(ctr, values);
					}
				}
			}
		}
		return result;
	}
	
		
	private boolean isExcluded(StateControl ctr) {
		// A non-null include list acts as a whitelist, so an empty include list excludes every
		// control; the exclude list is checked only after the control has passed the include list.
		if (includeroles != null && !includeroles.contains(ctr.getID())) return true;
		if (excluderoles != null && excluderoles.contains(ctr.getID())) return true;
		return false;
	}
}
