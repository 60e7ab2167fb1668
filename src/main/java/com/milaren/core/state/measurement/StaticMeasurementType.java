package com.milaren.core.state.measurement;

/**
 * possible types of measurements
 */
public enum StaticMeasurementType {
	/**
	 * DIST is a length and never negative, while the axis types are signed.
	 */
	DIST, // distance in space
	DIST_X, // distance in x direction
	DIST_Y, // distance in y direction
	DIST_Z, // distance in z direction
	
}
