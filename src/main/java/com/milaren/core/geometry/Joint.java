/*
 * Abstract base for a joint. It holds a float parameter, an id and a type code, and each subclass
 * turns the parameter into a CoordSys through getEffect. The constructor copies id and initvalue
 * from JointData but leaves type at 0, so the subclass's own init must set it. The static helpers
 * map type names to codes and back.
 */
package com.milaren.core.geometry;

import com.milaren.core.api.StateValue;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.CoordSys;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A joint whose float parameter controls the transformation given by {@link #getEffect()}.
 */
public abstract class Joint implements StateValue {

	private static final Logger logger = LoggerFactory.getLogger(Joint.class);

	public static final int JOINT_LINE = 1;
	public static final int JOINT_ROTATION = 2;

	private static final String[] JOINTTYPE_NAMES = { "None", "line", "rotation" };
	
	// FIXME needs a test!
	public static final int jointtype(String name) {
		final int size = JOINTTYPE_NAMES.length;
		// The search runs downward and stops before index 0, so "None" is never matched. The match
		// is case-sensitive: "rotation" gives 2 and "Line" falls through to 0.
		for(int i=size-1;i>0;--i)
			if(JOINTTYPE_NAMES[i].equals(name)) return i;

		logger.error("not recognized : {}", name);

		return 0;
	}

	public static final String jointType(int type) {
		// An out-of-range code returns an error text instead of a name, so callers can't tell it
		// from a real name by type alone.
		if(type < 0 || type >= JOINTTYPE_NAMES.length) {
			logger.error("out of bounds : {}", type);
			return "Wrong joint Type";
		}
		return JOINTTYPE_NAMES[type];
	}

	/** The current parameter value of this */
	protected float parameter;

	protected int type;

	private String id;

	/**
	 * Creates a new Joint in terms of defining transform
	 */
	public Joint(JointData data) {
		parameter = 0;
		type=0;
		id=null;

		init(data);
	}
	
	private void init(JointData data) {

		logger.trace(DebugController.MARK, "init: invoked");

		// On either early return, id stays null and parameter stays 0.
		if(data.type == null) {
			logger.error("init: Missing joint data");
			return;
		}

		if(data.id == null) {
			logger.error("init: Joint data did not have an id");
			return;
		}

		id = data.id;

		parameter = data.initvalue;

		logger.trace(DebugController.MARK, "init: succesfully completed");
	}

	public abstract CoordSys getEffect();

	public void setParameter(float value) {
		parameter = value;
	}

	public float getParameter() { return parameter; }

	public int getType() { return type; }

	public String getDescription() { return id; }

	public String getName() { return id; }

	public String getID() { return id; }

}
