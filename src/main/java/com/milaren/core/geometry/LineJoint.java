/*
 * Line joint that translates by its parameter along a unit direction. Construction runs Joint's
 * setup first, then this init, which sets the type and normalizes the vector. getEffect rebuilds a
 * pure translation into one reused CoordSys on each call.
 */
package com.milaren.core.geometry;

import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.Vector3f;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>LineJoint</code> class has a length
 * as parameter and the direction as vector.
 *
 */
public class LineJoint extends Joint {

	private static final Logger logger = LoggerFactory
			.getLogger("com.milaren.core.geometry.");
	
	private final CoordSys effect;
	private final Vector3f direction;
	/**
	 * Static, so every LineJoint shares this scratch vector.
	 */
	private static Vector3f temp = new Vector3f();
	
	/**
	 * Initializes the <code>LineJoint</code> from the given joint data.
	 */
	public LineJoint(JointData data) {
		super(data);
		effect = new CoordSys();
		direction = new Vector3f();
		init(data);
	}

	private void init(JointData data) {

		logger.trace(DebugController.MARK, "init: invoked");

		if(data.type == null) {
			logger.error("init: Missing joint data");
			return;
		}

		type = Joint.jointtype(data.type);

		if(type != Joint.JOINT_LINE) {
			logger.error("init: Improper joint type");
			return;
		}

		if(data.vector != null) {
			direction.set(data.vector);
			direction.unit();
		}
		else {
			// Without a vector, the joint slides along +y.
			direction.set(0f,1f,0f);
		}

		logger.trace(DebugController.MARK, "init: succesfully completed");
	}
	

	public CoordSys getEffect() {
		// The same effect object is returned on every call, so the next call overwrites what a
		// caller holds.
		effect.reset();
		temp.set(direction);
		// For example, direction (0,1,0) with parameter 2 gives position (0,2,0).
		temp.mul(this.parameter);
		effect.setPosition(temp);
		return effect;
	}
}
