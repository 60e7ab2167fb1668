package com.milaren.motion.templates;

import com.milaren.util.geometry.Vector3f;

/**
 * Template of a motion sensor on a geounit: a "point" sensor, or a "line"
 * sensor along dir.
 */
public class SensorData {

	public final String id;
	public final String coordID;
	public final float threshold;
	public final String mID;
	public final Vector3f dir;

	public SensorData(String id, String coordID, float threshold, String type, String mID, Vector3f dir, boolean snap) {
		this.id = id;
		this.coordID = coordID;
		this.threshold = threshold;
		this.mID = mID;
		this.dir = dir;
	}

}
