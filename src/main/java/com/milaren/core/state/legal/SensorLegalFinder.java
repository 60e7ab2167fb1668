/*
 * Shared base for finders bound to one component. It supplies the single-control lookup, which
 * resolves a name as a control first and then as a variable, and the shouldAllow rule that
 * subclasses also use when scanning all controls.
 */
package com.milaren.core.state.legal;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.StateControl;
import com.milaren.core.state.InsertControl;
import com.milaren.core.state.TypicalInsertControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SensorLegalFinder extends LegalFinder {
	
	private final static Logger logger = LoggerFactory.getLogger("com.milaren.clientgui.items.inserter.LegalFinder");
	
	protected final BaseComponent context;
	
	public SensorLegalFinder(BaseComponent context) {
		this.context = context;
	}


	@Override
	public LegalMap legals(String control) {
		// Controls take precedence over variables with the same name; the variable lookup runs
		// only when no control matches.
		StateControl curControl = context.getStateVector().getControl(control);
		if (curControl == null) {
			curControl = context.getStateVector().getVar(control);
		}
		if (curControl == null) {
			logger.error("Control/Var not found: {} on comp: {}", control, context);
			// control not found, return an empty map
			return LegalMap.emptyMap();
		}
		// A control that exists but is neither an empty role nor an inserter yields the empty map,
		// the same result as a missing control, but without a log entry.
		if (shouldAllow(curControl)) {
			return this.createResultForSingleControl(curControl);
		} else {
			return LegalMap.emptyMap();
		}
	}
	

	protected final boolean shouldAllow(StateControl control) {
		// An empty role (isNone) qualifies even when it is not an inserter.
		boolean isEmptyRole = control.isNone();
		boolean isInserter = control instanceof InsertControl || control instanceof TypicalInsertControl;
		return isEmptyRole || isInserter;
	}

}
