/*
 * Callbacks for structural changes to components, groups and connections. Component and group
 * changes arrive as a StructureEvent; connection changes arrive as a ConnectionEvent naming both
 * ends.
 */
package com.milaren.core.event;

import java.util.EventListener;

public interface StructureListener extends EventListener {
	public void addedComponent(StructureEvent e);
	public void removedComponent(StructureEvent e);
	public void addedGroup(StructureEvent e);
	public void removedGroup(StructureEvent e);
	public void addedComponentToGroup(StructureEvent e);
	public void removedComponentFromGroup(StructureEvent e);
	public void removedAllComponentsFromGroup(StructureEvent e);
	public void addedConnection(ConnectionEvent c);
	public void removedConnection(ConnectionEvent c);
}
