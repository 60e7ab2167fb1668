/*
 * Builds its own map from each typical inserter's controllee ID to that inserter and answers from
 * it alone. legals() returns the values of those inserters that report isNone, and legals(String)
 * looks an inserter up by the ID of the role it drives, not by its own ID. It still carries the
 * parent's role map and filter lists, which these overrides don't consult.
 */
package com.milaren.core.state.legal;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateValue;
import com.milaren.core.state.TypicalInsertControl;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
class TypicalLegalFinder extends DefaultLegalFinder {
	private static final Logger logger = LoggerFactory.getLogger(TypicalLegalFinder.class);

	/**
	 * Keyed by the controllee's ID; a later inserter for the same role replaces the earlier one.
	 */
	private final HashMap<String, TypicalInsertControl> controls = new HashMap<String, TypicalInsertControl>(); 
	
	public TypicalLegalFinder(BaseComponent context,
			List<String> includelist, List<String> excludelist) {
		super(context, includelist, excludelist);
		// The parent's private method of the same name has already filled the parent's map; this
		// call fills the separate name-keyed map used by both overrides below.
		initTypicalInsertControlMap(context);
	}

	private void initTypicalInsertControlMap(BaseComponent context) {
		Collection<StateControl> v = context.getStateVector().getPublicList();
		for (StateControl ctr : v) {
			if (ctr instanceof TypicalInsertControl) {
				TypicalInsertControl typCtr = (TypicalInsertControl) ctr;
				String refVar = typCtr.getControllee().getID();
				controls.put(refVar, typCtr);
			}
		}
	}

	@Override
	public LegalMap legals() {
		LegalMap result = new LegalMap();
		for (TypicalInsertControl ctr : controls.values()) {
			// Only inserters reporting isNone contribute values; all others are skipped.
			if (!ctr.isNone()) continue; 
			List<StateValue> values = getLegalValuesFor(ctr);
			result.put(ctr, values);
		}
		return result;
	}
	
	@Override
	public LegalMap legals(String control) {
		StateControl curControl = controls.get(control);
		if (curControl == null) {
			logger.error("TypicalInsertControl not found: {} on comp: {}", control, context);
			return LegalMap.emptyMap();
		}
		// Every entry is a TypicalInsertControl, which shouldAllow always accepts, so a found
		// control always reaches createResultForSingleControl.
		if (shouldAllow(curControl)) {
			return this.createResultForSingleControl(curControl);
		} else {
			return LegalMap.emptyMap();
		}
	}
}
