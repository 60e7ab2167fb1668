/*
 * Rotation joint that turns by its parameter about a unit axis through a center point.
 * Construction runs Joint's setup, then this init, which sets the type, the axis (+y by default)
 * and a center at the origin. setCenter can move the center later. getEffect rebuilds the rotation
 * into one reused CoordSys on each call.
 */
package com.milaren.core.geometry;

import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RotationJoint extends Joint {

	private static final Logger logger = LoggerFactory
			.getLogger("com.milaren.core.geometry.");
	
	private final Vector3f axe;
	private final Vector3f center;
	private final CoordSys effect;
	/**
	 * Static scratch rotation shared by every RotationJoint instance.
	 */
	private static Rotation temp = new Rotation();

	
	/**
	 * Initializes the <code>RotationJoint</code> from the given joint data.
	 */
	public RotationJoint(JointData data) {
		super(data);
		this.effect = new CoordSys();
		this.axe = new Vector3f();
		this.center = new Vector3f();
		init(data);
	}
	
	private void init(JointData data) {

		logger.trace(DebugController.MARK, "init: invoked");

		if(data.type == null) {
			logger.error("init: Missing joint data");
			return;
		}

		// XXX RotationJoint and LineJoint are mistakingly subclasses
		//		so this check here is not really valid.
		type = Joint.jointtype(data.type);

		// On a type mismatch, init returns before the axis and center are set.
		if(type != Joint.JOINT_ROTATION) {
			logger.error("init: Improper joint type");
			return;
		}

		if(data.vector != null) {
			axe.set(data.vector);
			axe.unit();
		}
		else {
			axe.set(0f,1f,0f);
		}

		center.set(0f,0f,0f);

		logger.trace(DebugController.MARK, "init: succesfully completed");
	}
	

	public void setCenter(Vector3f center) {
		// The new center takes effect on the next getEffect call.
		this.center.set(center);
	}


	public CoordSys getEffect() {
		effect.reset();
		// Axis-angle form: the axis components plus the current parameter as the angle.
		temp.set(axe.x, axe.y, axe.z, this.parameter);
		effect.setCenter(center);
		effect.setRotation(temp);
		return effect;
	}
}
