/*
 * Carries one contact change between two sensors and sends it to the owner's matching callback.
 * SensorController sorts each batch with SENSOR_TYPE_ORDER and then fires every event.
 */
package com.milaren.motion;

import com.milaren.motion.datatypes.MotionSensorOwner;

import java.util.Comparator;

/**
 * Sensor event class.
 * 
 */
public class SensorEvent {

	/**
	 * The comparator follows declaration order, so in each batch OUT fires before IN and IN before
	 * MOVE.
	 */
	public enum SensorEventType {
		OUT, IN, MOVE
	}

	/**
	 * Comparator for sorting the sensor events.
	 */
	public static final Comparator<SensorEvent> SENSOR_TYPE_ORDER = new Comparator<SensorEvent>() {
		@Override
		public int compare(SensorEvent e1, SensorEvent e2) {
			return e1.type.compareTo(e2.type);
		}
	};

	private final SensorEventType type;
	private final MotionSensorOwner owner;
	private final String affectedSensorID;
	private final String passiveSensorID;
	private final float distance;
	private final boolean exact;

	/**
	 * aff is the tested sensor's id, pas the other tree's sensor id, and dis the squared distance.
	 */
	public SensorEvent(SensorEventType type, MotionSensorOwner owner, String aff, String pas, float dis, boolean exact) {
		this.type = type;
		this.owner = owner;
		this.affectedSensorID = aff;
		this.passiveSensorID = pas;
		this.distance = dis;
		this.exact = exact;
	}

	/**
	 * The controller skips sensors without an owner, so owner is set for every event it creates.
	 */
	public void fire() {
		switch (type) {
		case IN:
			owner.onSensorIn(affectedSensorID, passiveSensorID, distance, exact);
			break;

		case OUT:
			owner.onSensorOut(affectedSensorID, passiveSensorID, distance, exact);
			break;

		case MOVE:
			owner.onSensorMove(affectedSensorID, passiveSensorID, distance, exact);
			break;
		}
	}

	@Override
	public String toString() {
		return "SensorEvent_" + type + " " + affectedSensorID + "/" + passiveSensorID;
	}
}
