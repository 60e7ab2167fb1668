/*
 * Plain holder of one joint's settings: id, type name, starting parameter and direction or axis.
 */
package com.milaren.core.geometry;

import com.milaren.util.geometry.Vector3f;

public class JointData {
	
	public String id;
	public String type;
	public float initvalue;
	public Vector3f vector;
	
	public JointData() {
		// Inspect and clear
		id = null;
		type = null;
		initvalue = 0f;
		vector = null;
	}

}
