package com.milaren.core.event;

/**
 * Gives every StructureListener method an empty body. Extend it and override only the callbacks
 * you need; an interface method added later then needs a body only here.
 */
public class StructureAdapter implements StructureListener {

	@Override public void addedComponent(StructureEvent e) {
		//do nothing - no debug info
	}

	@Override public void removedComponent(StructureEvent e) {
		//do nothing - no debug info
	}

	@Override public void addedGroup(StructureEvent e) {
		//do nothing - no debug info
	}

	@Override public void removedGroup(StructureEvent e) {
		//do nothing - no debug info
	}

	@Override public void addedComponentToGroup(StructureEvent e) {
		//do nothing - no debug info
	}

	@Override public void removedComponentFromGroup(StructureEvent e) {
		//do nothing - no debug info
	}

	@Override public void removedAllComponentsFromGroup(StructureEvent e) {
		//do nothing - no debug info
	}

	@Override public void addedConnection(ConnectionEvent e) {
		//do nothing - no debug info
	}

	@Override public void removedConnection(ConnectionEvent e) {
		//do nothing - no debug info
	}

}
