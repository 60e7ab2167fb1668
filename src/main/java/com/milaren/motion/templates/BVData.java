package com.milaren.motion.templates;

import com.milaren.motion.datatypes.BoundingVolume;
import com.milaren.util.geometry.Matrix3f;
import com.milaren.util.geometry.Vector3f;

/**
 * Template of one bounding volume (obb or sphere) of a bounding volume
 * hierarchy, as read from the model and as extracted from a live volume.
 * <p>
 * hierarchyLevels: a volume is the root (1), an internal node (2) or a leaf (4)
 * of its hierarchy, see MotionManager.BVH_*.
 */
public class BVData {

	// bvtype: 1 = obb, 2 = sphere
	public int bvtype = 0;

	public String id = null;
	public String parent = null;
	public String name = null;

	public Vector3f T = null;
	public Matrix3f R = null;
	public Vector3f ext = null;
	public float radius = 0f;

	// index range of the children in the hierarchy, -1 for a leaf
	public int firstChild = -1;
	public int lastChild = -1;

	public BVData() {
	}

	/**
	 * A new BVData has bvtype 0, so isOBB and isSphere are both false until the type is set.
	 */
	public boolean isOBB() {
		return bvtype == BoundingVolume.BVTYPE_OBB;
	}

	public boolean isSphere() {
		return bvtype == BoundingVolume.BVTYPE_SPHERE;
	}

	@Override
	public String toString() {
		// Only type, ids and child range are printed; name and geometry are left out.
		return "BVData[type=" + bvtype + ",id=" + id + ",parent=" + parent
				+ ",children=" + firstChild + ".." + lastChild + "]";
	}

}
