/*
 * Listener that copies a source constraint's current values into a target constraint through
 * chainIn with SELECTED status each time it is notified. LogicConstraint.setChainIn creates it and
 * registers it on the source. The constructor runs the first copy at once unless the target's
 * holder is loading, in which case that copy is postponed.
 */
package com.milaren.core.state.logic;

import com.milaren.core.GenericComponent;
import com.milaren.core.state.StateListenerAdapter;
import com.milaren.core.state.ValueStatus;
import com.milaren.util.Selectable;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LogicConstraintChain extends StateListenerAdapter {
	private final static Logger logger = LoggerFactory.getLogger(LogicConstraintChain.class);
	
	private final LogicConstraint source;
	private final LogicConstraint target;
	private final GenericComponent holder;
	
	public LogicConstraintChain(LogicConstraint source, LogicConstraint target) {
		super("LogicConstraintChain for " + target);
		this.target = target;
		this.source = source;
		this.holder = target.getHolder();
		if (!holder.isLoading()) {
			boolean ok = stateValueChanged(target);
			if (!ok) logger.error(DebugController.MODEL,"Conflict in init values detected during logic chaining");
		} else {
			logger.warn("postponed updating logic chain because we are loading : {}",target);
		}
	}
	
	@Override
	public boolean stateValueChanged(Selectable selectable) {
		logger.debug(DebugController.NOTE,"chaining from {} to {}.", source, target);
		// This returns false when the target refuses the values; the constructor only logs that
		// result as a conflict.
		return target.chainIn(source.getValues(),ValueStatus.SELECTED);
	}
	
	@Override
	public String toString() {
		return "LogicConstraintChain - from " + source + " to " + target;
	}
}
