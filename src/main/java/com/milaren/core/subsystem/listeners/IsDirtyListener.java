package com.milaren.core.subsystem.listeners;

import com.milaren.core.state.StateListener;
import com.milaren.core.subsystem.SubSystem;
import com.milaren.util.Selectable;

/**
 * Marks a subsystem dirty when a variable it depends on (on the owner or the world group) changes.
 */
public class IsDirtyListener implements StateListener {

	private final String componentId;
	private final SubSystem subsystem;

	/**
	 * @param componentId the component holding the observed variables
	 * @param subsystem the subsystem to mark dirty
	 */
	public IsDirtyListener(String componentId, SubSystem subsystem) {
		this.componentId = componentId;
		this.subsystem = subsystem;
	}

	@Override
	public boolean stateValueChanged(Selectable selectable) {
		subsystem.setIsDirty(true);
		return true;
	}

	@Override
	public String getID() {
		return "IsDirtyListener:" + componentId + "->" + subsystem.getID();
	}
}
