/*
 * Base for constraints that remember per-component data between establish and unestablish.
 * Subclasses store what they need to undo their effect with setConstraintData, and read it back
 * before calling super.unestablish, which drops the entry. The rack controller is injected through
 * setRackController and must be set before the helpers that use it are called.
 */
package com.milaren.core.frame.rack.behaviors.constraints;

import com.milaren.core.ComponentState;
import com.milaren.core.frame.rack.RackController;
import com.milaren.core.frame.rack.RackNavigator;
import com.milaren.util.debug.DebugController;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractConstraint implements IConstraint {
	private static final Logger logger = LoggerFactory
			.getLogger(AbstractConstraint.class);

	private RackController rackController;
	/**
	 * Keys are the components the constraint is established on. A key may map to null, because
	 * establish records the component with no data.
	 */
	private final Map<ComponentState, Object> establishedData;

	public AbstractConstraint() {
		establishedData = new HashMap<ComponentState, Object>();
	}

	@Override
	public void setRackController(RackController ctr) {
		this.rackController = ctr;
	}

	/**
	 * When no controller was set, this logs a warning and prints a stack trace but still returns
	 * null.
	 */
	protected RackController getRackController() {
		if (rackController == null) {
			logger.warn(DebugController.DEV, "RackController is null for " + this);
			new Exception().printStackTrace();
		}
		return rackController;
	}
	
	protected RackNavigator getNavigator() {
		return this.rackController.getNavigator();
	}

	protected Collection<ComponentState> getEstablishedOn() {
		// This is a read-only view of the key set, so it reflects later establish and unestablish
		// calls rather than a snapshot.
		return Collections.unmodifiableSet(establishedData.keySet());
	}

	protected Object getConstraintData(ComponentState comp) {
		return establishedData.get(comp);
	}

	protected Object setConstraintData(ComponentState comp, Object data) {
		return establishedData.put(comp, data);
	}

	private void removeConstraintData(ComponentState comp) {
		establishedData.remove(comp);
	}

	@Override
	public void establish(ComponentState comp) {
		setConstraintData(comp, null);
	}

	@Override
	public void unestablish(ComponentState comp) {
		removeConstraintData(comp);
	}
}
