/*
 * Display settings for a geometry: a normal colour and a flash colour, each with its own
 * transparency, three display flags, and two BVH level strings. The colours stay null until a
 * valid array is set. Both transparencies default to 0.7 and are not range-checked. The BVH levels
 * are stored as given.
 */
package com.milaren.core.proto;

import com.milaren.util.geometry.Vector3f;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisualGeometryData extends ModelProto {

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.proto.VisualGeometryData");

	/**
	 * Null until setNormalColor receives a three-element array.
	 */
	private Vector3f normalColor = null;
	private float normalColorTransparency = 0.7f;
	private Vector3f flashColor = null;
	private float flashColorTransparency = 0.7f;
	private boolean showAlways = false;
	private boolean flashOnCollision = false;
	private boolean showOnCollision = false;
	private String bvhlevel = null;
	private String flashbvhlevel = null;

	public void setBVHLevel(String level) {
		bvhlevel = level;
	}

	public void setFlashBVHLevel(String level) {
		flashbvhlevel = level;
	}

	public String getFlashBVHLevel() {
		return flashbvhlevel;
	}

	public String getBVHLevel() {
		return bvhlevel;
	}

	public VisualGeometryData() {
		super(14);
	}

	public void setShowAlways(boolean flag) {
		showAlways = flag;
	}

	public void setFlashOnCollision(boolean flag) {
		flashOnCollision = flag;
	}

	public void setShowOnCollision(boolean flag) {
		showOnCollision = flag;
	}

	public void setNormalColorTransparency(float transparency) {
		normalColorTransparency = transparency;
	}

	/**
	 * {1,0,0} is stored as a Vector3f; an array of any other length, such as {1,0}, logs an error
	 * and leaves the previous colour in place.
	 */
	public void setNormalColor(float[] colArr) {
		if (colArr.length != 3) {
			logger.error("colArr has incorrect length: {}", colArr.length);
			return;
		} else {
			normalColor = new Vector3f(colArr);
		}
	}

	public void setFlashColorTransparency(float transparency) {
		flashColorTransparency = transparency;
	}

	/**
	 * Same rule as setNormalColor: only arrays of length 3 replace the flash colour.
	 */
	public void setFlashColor(float[] colArr) {
		if (colArr.length != 3) {
			logger.error("colArr has incorrect length: {}", colArr.length);
			return;
		} else {
			flashColor = new Vector3f(colArr);
		}
	}

	/**
	 * Returns the same flag as showAlways().
	 */
	boolean getEnabled() {
		return showAlways;
	}

	public boolean showAlways() {
		return showAlways;
	}

	public boolean flashOnCollision() {
		return flashOnCollision;
	}

	boolean showOnCollision() {
		return showOnCollision;
	}

	public Vector3f getNormalColor() {
		return normalColor;
	}

	public float getNormalColorTransparency() {
		return normalColorTransparency;
	}

	public Vector3f getFlashColor() {
		return flashColor;
	}

	public float getFlashColorTransparency() {
		return flashColorTransparency;
	}
}
