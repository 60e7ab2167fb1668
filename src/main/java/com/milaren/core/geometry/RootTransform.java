package com.milaren.core.geometry;

import com.milaren.core.GeoHolder;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;

/**
 * The root transform is the parent of all sub transforms.
 * Location of the component is defined using this method relative
 * to the origo or another CoordSys.
 *
 */
public abstract class RootTransform extends Transform {

	/**
	 * Constructors are package-private, so only subclasses in this package can extend, and
	 * instances come from Transform.newRootTransform.
	 */
	RootTransform(GeoHolder com) {
		super(com);
	}
	
	RootTransform(GeoHolder com, TransformData data, CoordSys offset) {
		super(com, data, offset);
	}

	/**
	 * The boolean results report whether the motion manager accepted the new pose.
	 */
	public abstract void disconnect(String parentComponentID);
	public abstract boolean connect(String parentComponentID, CoordSys parentCoord, CoordSys childCoord);
	public abstract boolean turn(Rotation Rtemp, int collLogic);
	public abstract boolean place(CoordSys Crel);
	public abstract boolean move(Vector3f Trel, int collLogic);
	
}
