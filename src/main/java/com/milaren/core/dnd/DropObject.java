package com.milaren.core.dnd;

/* Class to wrap objects being dropped.
 * 
 */
public final class DropObject<T> {
	/**
	 * Defaults to the creation time in milliseconds. TouchSensorDropPoint reuses its existing
	 * action while this id stays unchanged.
	 */
	private long dragId = System.currentTimeMillis();
	public enum DropObjectType { COMPONENT, COMPONENTTYPE }
	private final T myobject;

	public DropObject(T obj) {
		myobject = obj;
	}
	public T getObject() {
		return myobject;
	}

	/* indicates type of dropobject. always COMPONENT.
	 */
	public DropObjectType getType() {
		return DropObjectType.COMPONENT;
	}

	/* returns the last drag-id for this object.
	 */
	public long getDragId() {
		return dragId;
	}
	/* sets the dragId */
	public void setDragId(long dragId) {
		this.dragId = dragId;
	}
}
