/*
 * Holds one geo-unit entry from the geometric definition: its id, its parent id, an optional
 * transform, optional collision data and a sensor list created lazily. Transform and collision
 * data are meant to be set once. Setting either again logs an error but still replaces the earlier
 * value.
 */
package com.milaren.core.geometry;

import com.milaren.motion.templates.CollisionData;
import com.milaren.motion.templates.SensorData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GeoUnitData is an in-between state helper structure. It is used to represent
 * the content of a geo-unit entry in the geometric data as given by the
 * MilaRen textual geometric definition.
 */

public class GeoUnitData {

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.geometry.GeoUnitData");

	private final String id;
	private String parent;

	private TransformData transform = null;

	private CollisionData mmcomp = null;

	private List<SensorData> sensors = null;

	public GeoUnitData(String id, String parent) {
		this.id = id;
		this.parent = parent;
	}

	public String getID() {
		return id;
	}

	public String getParent() {
		return parent;
	}

	public void setTransform(TransformData transform) {
		if (this.transform != null) {
			logger.error("transform already set :{}", id);
		}

		// Stamps this unit's id onto the transform. A null argument would throw here.
		transform.id = id;
		this.transform = transform;
	}

	public TransformData getTransform() {
		return transform;
	}

	public void setMMComp(CollisionData mmcomp) {
		if (this.mmcomp != null) {
			logger.error("mmcomp already set : {}", id);
		}
		this.mmcomp = mmcomp;
	}

	public CollisionData getMMComp() {
		return mmcomp;
	}

	/**
	 * Returns null rather than an empty iterator when no sensor was ever added, so callers must
	 * check for null.
	 */
	public Iterator getSensors() {
		if (sensors == null) {
			return null;
		}
		return sensors.iterator();
	}

	public void addMotionSensor(SensorData sensor) {
		// The list is created only when the first sensor is added.
		if (sensors == null) {
			sensors = new ArrayList<SensorData>();
		}
		sensors.add(sensor);
	}
}
