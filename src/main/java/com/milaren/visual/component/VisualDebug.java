/*
 * Builds a debug overlay of bounding volumes for each GeoUnit that MotionManager iterates over.
 * show creates one transform group per unit at its world placement, fills it with a box or sphere
 * for each bounding volume, and adds it under rootNode; hide detaches those groups again. The
 * visible flag turns repeated show or hide calls into no-ops, and visualData records the nodes
 * that were added so reset can remove exactly those. The static group builder uses only its
 * arguments.
 */
package com.milaren.visual.component;

import com.milaren.motion.MotionManager;
import com.milaren.motion.datatypes.GeoUnit;
import com.milaren.motion.templates.BVData;
import com.milaren.util.CollectionInitializer;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;
import com.milaren.visual.GroupingNode;
import com.milaren.visual.TransformNode;
import com.milaren.visual.VisualController;
import com.milaren.visual.VisualNode;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisualDebug {
	
	private static final Logger	logger	= LoggerFactory.getLogger("com.milaren.motion.VisualDebug");
	
	private static final Vector3f	boundingBoxColor							= new Vector3f(0.7f, 0.7f, 1f);
	
	private static final float		boundingBoxColorTransparency				= 0.5f;
	
	private final VisualController	visualController;
	private final VisualNode		rootNode;
	private final MotionManager	motionManager;
	
	/**
	 * Starts as the shared immutable empty list, and reset puts it back, so an empty list means
	 * nothing of this overlay is attached under rootNode.
	 */
	private List<VisualNode>		visualData	= Collections.emptyList();
	private boolean					visible		= false;
	
	public VisualDebug(VisualController vctrl, VisualNode locale, MotionManager motion) {
		visualController = vctrl;
		rootNode = locale;
		motionManager = motion;
	}
	
	
	public void show() {
		if (visible) {
			return;
		}
		// Removes any nodes still recorded from an earlier pass before rebuilding, so no unit ends
		// up with two groups under rootNode.
		if (!visualData.isEmpty()) {
			reset();
		}
		// The iterator is raw, so each element is cast to GeoUnit; its ID is the key for the
		// bounding volume and placement lookups.
		Iterator iter = motionManager.getGeoUnitIterator();
		while (iter.hasNext()) {
			GeoUnit mmcomp = (GeoUnit) iter.next();
			String owner = mmcomp.ID;
			// 5: transformed bounding volumes
			List<BVData> extract = motionManager.getBoundingVolumes(owner, 5);
			// The unit's world placement becomes the group's transform, so each volume's own pose
			// is applied relative to the unit.
			CoordSys position = motionManager.getWorldPlacement(owner);
			VisualNode visualNode = createVisualGeometryGroup(visualController, position, extract, owner, boundingBoxColor, boundingBoxColorTransparency);
			((GroupingNode) rootNode).addChild(visualNode);
			// Collections.emptyList() rejects add, so the list goes through
			// CollectionInitializer.newIfEmpty before each add.
			visualData = CollectionInitializer.newIfEmpty(visualData);
			visualData.add(visualNode);
		}
		// Set only after every unit has been added; if the loop throws, visible stays false.
		visible = true;
	}
	
	
	public void hide() {
		if (!visible) {
			return;
		}
		reset();
		visible = false;
	}
	
	
	private void reset() {
		for (VisualNode each : visualData) {
			((GroupingNode) rootNode).removeChild(each);
		}
		visualData = Collections.emptyList();
	}
	
	
	public static VisualNode createVisualGeometryGroup(VisualController vctrl, CoordSys coord, List<BVData> extract, String ownerId, Vector3f color, float transparency) {
		// Labels the transform with the unit ID, so a unit with ID "arm" gets
		// "VisualDebug.VisualGeometryGroup[arm]".
		String owner = "VisualDebug.VisualGeometryGroup[" + ownerId + "]";
		TransformNode transform = vctrl.getNodeFactory().createTransform(coord, owner);
		// A volume that yields null is logged and skipped, so the group can hold fewer children
		// than extract has entries; an empty extract gives an empty transform.
		for (BVData bvdata : extract) {
			VisualNode visualBV = createVisualBoundingVolume(vctrl, bvdata, color, transparency);
			if (visualBV != null) {
				transform.addChild(visualBV);
			} else {
				logger.error("visual geometry could not be created");
			}
		}
		return transform;
	}
	
	
	/**
	 * OBB is tested before sphere; a volume that is neither returns null, which the caller logs
	 * and skips.
	 */
	private static VisualNode createVisualBoundingVolume(VisualController vctrl, BVData bv, Vector3f color, float transparency) {
		if (bv.isOBB()) {
			VisualNode visualBox = createVisualOBB(vctrl, bv, color, transparency);
			return visualBox;
		} else {
			if (bv.isSphere()) {
				VisualNode visualSphere = createVisualBoundingSphere(vctrl, bv, color, transparency);
				return visualSphere;
			}
		}
		logger.error(DebugController.DEV, "Found unsupported boundingvolume type. Only 'OBBs' supported yet.");
		return null;
	}
	
	
	private static VisualNode createVisualOBB(VisualController vctrl, BVData box, Vector3f color, float transparency) {
		Vector3f size = new Vector3f();
		// ext is doubled into a full edge length before it reaches createBox, so ext (1, 0.5, 2)
		// gives a box of size (2, 1, 4).
		size.mul(box.ext, 2.0f);
		VisualNode visualNode = vctrl.getNodeFactory().createBox(size, color, transparency);
		// The box geometry sits inside its own transform built from the volume's translation T and
		// rotation R, so it is placed and oriented inside the unit's group.
		CoordSys pos = new CoordSys(box.T, new Rotation(box.R));
		String owner = "VisualDebug.VisualOBB[" + box.name + "]";
		TransformNode transform = vctrl.getNodeFactory().createTransform(pos, owner);
		transform.addChild(visualNode);
		return transform;
	}
	
	
	private static VisualNode createVisualBoundingSphere(VisualController vctrl, BVData sphere, Vector3f color, float transparency) {
		VisualNode visualNode = vctrl.getNodeFactory().createSphere(sphere.radius, color, transparency);
		// A sphere gets only the translation T; the rotation argument is null.
		CoordSys pos = new CoordSys(sphere.T, null);
		TransformNode transform = vctrl.getNodeFactory().createTransform(pos, "VisualDebug.VisualBoundingSphere");
		transform.addChild(visualNode);
		return transform;
	}
	
}
