/*
 * Holds the two components at either end of a connection, passed to structure listeners when a
 * connection is added or removed.
 */
package com.milaren.core.event;

import com.milaren.core.api.BaseComponent;

public class ConnectionEvent {
	private final BaseComponent componentA;
	private final BaseComponent componentB;
	public ConnectionEvent(BaseComponent comA, BaseComponent comB) {
		componentA = comA;
		componentB = comB;
	}
	public BaseComponent getComponentA() {
		return componentA;
	}
	public BaseComponent getComponentB() {
		return componentB;
	}
}
