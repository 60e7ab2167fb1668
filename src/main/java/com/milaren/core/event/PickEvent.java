/*
 * Records one pick: its kind, the component picked, and the ID of the sensor it came from. All are
 * fixed at construction and only read afterwards.
 */
package com.milaren.core.event;

import com.milaren.core.api.BaseComponent;

public class PickEvent {
	private final BaseComponent component;
	private final String sensorId;
	private final PickType type;
	
	public PickEvent(PickType type, BaseComponent comp, String sensorId) {
		component = comp;
		this.type = type;
		this.sensorId = sensorId;
	}
	public PickType getType() {
		return type;
	}
	public BaseComponent getComponent() {
		return component;
	}
	public String getSensorID() {
		return sensorId;
	}
}
