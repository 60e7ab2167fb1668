/*
 * Carries the group, the component, or both that a structural change concerns. The single-argument
 * constructors leave the other field null, so the unused side reads null for events about only a
 * component or only a group.
 */
package com.milaren.core.event;

import com.milaren.core.api.Component;
import com.milaren.core.api.Group;

public class StructureEvent {
	
	/* Convenience constants for the framework */
	public final static int COMPONENT_ADDED = 1;
	public final static int COMPONENT_REMOVED = 2;
	public final static int GROUP_ADDED = 3;
	public final static int GROUP_REMOVED = 4;

	private final Component component;
	private final Group group;
	
	public StructureEvent(Component component) {
		this(null, component);
	}
	public StructureEvent(Group group) {
		this(group, null);
	}
	public StructureEvent(Group group, Component component) {
		this.component = component;
		this.group = group;
	}
	public Component getComponent() {
		return component;
	}
	public Group getGroup() {
		return group;
	}
}
