package com.milaren.core.geometry;

import com.milaren.core.GeoHolder;
import com.milaren.motion.MotionManager;
import com.milaren.motion.datatypes.GeoUnit;
import com.milaren.motion.datatypes.ZoneOwner;
import com.milaren.motion.templates.CollisionData;
import com.milaren.motion.templates.SensorData;
import com.milaren.util.Reversed;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.VBCoordSys;
import com.milaren.util.geometry.Vector3f;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Geometric Component is the geometric support for a Card.
 * <p>
 * A GeoComponent creates a MotionManager component for each of its geounits,
 * connects them in a tree below the root geounit and manages the Transforms
 * defined in its geometry data.
 */

public class GeoComponent {

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.geometry.GeoComponent");

	// used to separate owner id and geounit id in motion ids.
	public static final char DELIMITER_GEOUNITID = '.';

	/**
	 * Geounit id of the root. getTransform matches it case-insensitively.
	 */
	public static final String ROOT_ID = "root";

	/**
	 * CollisionMode is used to set the specified collsion mode for the geo unit.
	 * Using NONE can sometimes be important because this will guarantee fast
	 * placement and turning of the component.
	 */
	private CollisionMode collisionMode = CollisionMode.PRIMARY;

	private final GeoHolder owner; // used to access visual and for logging.
	private final GeometryData data;
	private final MotionManager motion;
	private final boolean canCollide;
	private int collLogic;
	/**
	 * Null until initGeometry runs initMotion.
	 */
	private String rootID = null; // is set on init.

	/**
	 * Records each created motion component with its parent's global id. The root's parent is
	 * null.
	 */
	private static class GeoUnitPair {
		private final String parent;
		private final String child;

		GeoUnitPair(String parent, String child) {
			this.parent = parent;
			this.child = child;
		}

		String getParent() {
			return parent;
		}

		String getChild() {
			return child;
		}
	}

	/**
	 * Filled in creation order, parents before children. deleteMotionHierarchy relies on that
	 * order by walking it in reverse.
	 */
	private final List<GeoUnitPair> geoUnitPairs = new ArrayList<GeoUnitPair>();

	private RootTransform rootTransform = null;
	/**
	 * Empty until initTransforms replaces it. cleanUp sets it to null, so getTransforms and
	 * non-root getTransform must not be called after cleanUp.
	 */
	private Map<String, Transform> transformLookupTable = Collections.emptyMap();

	public GeoComponent(GeoHolder owner, GeometryData data, boolean canCollide) {
		this.owner = owner;
		this.data = data;
		this.motion = owner.getMotionManager();
		this.canCollide = canCollide;

	} // END PUBLIC CONSTRUCTOR

	/**
	 * initMotion must run first: it sets rootID and creates the motion components that the sensors
	 * attach to.
	 */
	public void initGeometry() {
		initMotion();
		initTransforms();
		initMotionSensors();
	}

	// public hooks.
	public MotionManager getMotionManager() {
		return motion;
	}

	public final String getMotionID() {
		return rootID;
	}

	/**
	 * A null subid maps to the root motion id. Otherwise the result is owner id, '.', subid: owner
	 * "c1" and subid "arm" give "c1.arm", and ROOT_ID gives "c1.root".
	 */
	public final String getMotionID(String subid) {
		if (subid == null) {
			return getMotionID();
		}
		return getID() + DELIMITER_GEOUNITID + subid;
	}

	public RootTransform getRootTransform() {
		return rootTransform;
	}

	private GeometryData getData() {
		return data;
	}

	// BUILDING UP THE CARD SYSTEM

	// main init function.
	private void initMotion() {

		rootID = getMotionID(ROOT_ID);

		// select the root.
		GeoUnitData gdata = data.getGeoUnit(ROOT_ID);

		// With no root geounit data, gdata is null and the parent is null, so a root component
		// without collision data is still created.
		boolean created = createMotionHierarchy(gdata, null);
		if (!created) {
			logger.error("initMotion: Unexpected error, could not create hierarchy");
		}

		// non-colliding components get collision disabled on all created
		// motion components.
		if (!canCollide()) {

			// Runs after the hierarchy is built because enableCollision walks geoUnitPairs, which
			// createMotionHierarchy fills.
			enableCollision(false);
		}
		// getCollisionLogic returns 0 until this is set; move and turn pass its value on.
		collLogic = 12;
	}

	// main init function.
	private void initTransforms() {

		Collection<GeoUnitData> geoUnits = data.getGeoUnits();
		transformLookupTable = new HashMap<String, Transform>(geoUnits.size());
		for (GeoUnitData gdata : geoUnits) {
			TransformData tdata = gdata.getTransform();
			// A geounit without transform data gets no entry. Only a warning is logged for the
			// root, because a default root transform is created below.
			if (tdata == null) {
				if (gdata.getID().equals(ROOT_ID)) {
					logger.warn("found a Geounit without a transform : {} on {}", gdata.getID(), getID());
				} else {
					logger.error("found a Geounit without a transform : {} on {}", gdata.getID(), getID());
				}
				continue;
			}

			// A missing offset id means the transform uses CoordSys.IDENTITY.
			CoordSys offset = (tdata.offset != null) ? getOffset(tdata.offset) : CoordSys.IDENTITY;
			Transform transform;

			if (gdata.getID().equals(ROOT_ID)) {
				rootTransform = Transform.newRootTransform(owner, tdata, offset);
				transform = rootTransform;

			} else {
				transform = Transform.newTransform(owner, tdata, offset);
			}

			transformLookupTable.put(gdata.getID(), transform);
		}

		// no root transform defined: create a default one.
		if (rootTransform == null) {
			// The error is logged only when other transforms exist. A geometry with no transforms
			// at all gets the default root silently.
			if (!transformLookupTable.isEmpty()) {
				logger.error("NON-FATAL - Root MUST be specified");
			}
			rootTransform = Transform.newRootTransform(owner);
		}

	}

	// create the hierarchy below the geounitdata given as parameter.
	private boolean createMotionHierarchy(GeoUnitData geounitdata, String parentID) {

		// create the component.
		String localunitid = ROOT_ID;
		CollisionData colldata = null;

		// Null data is accepted only for the root call; a null child under a parent is a structure
		// error.
		if (geounitdata != null) {
			localunitid = geounitdata.getID();
			colldata = geounitdata.getMMComp();
		} else if (parentID != null) {
			logger.error(DebugController.DEV,
					"Mismatch in the geounit structure. This should not be possible, please contect Example Dev Team development");
			return false;
		}

		String globalunitid = getMotionID(localunitid);

		if (!motion.createComponent(globalunitid, colldata)) {
			logger.error("createMotionHierarchy: Could not create MMcomp={}", localunitid);
			return false;
		}

		logger.trace(DebugController.MARK, "createMotionHierarchy: Created {} on {}", localunitid, owner.getID());

		// connect the GeoUnit with other subGeoUnits

		if (parentID != null) {
			attachGeounitToParent(geounitdata, parentID);
		}

		// Appended after the component is created and connected but before its children, which
		// keeps parents ahead of children in the list.
		geoUnitPairs.add(new GeoUnitPair(parentID, globalunitid));

		// handle the sub geounits
		for (GeoUnitData gdata : getData().getGeoUnits()) {
			// Children are found by scanning every geounit for a matching parent id. The first
			// failing child stops the recursion and reports failure.
			if (localunitid.equals(gdata.getParent()) && !createMotionHierarchy(gdata, globalunitid)) {
				return false;
			}
		}
		return true;
	}

	private void attachGeounitToParent(GeoUnitData geounitdata, String parentID) {

		String globalunitid = getMotionID(geounitdata.getID());

		// now connect to the global id.
		CoordSys coord = new CoordSys();
		// Reset first, so a unit without a collision-data offset connects with the reset
		// coordinates.
		coord.reset();

		if (geounitdata.getMMComp() != null && geounitdata.getMMComp().getOffset() != null) {
			CoordSys offset = getOffset(geounitdata.getMMComp().getOffset());
			coord.setCoordSys(offset);

		}

		int logic = 28;

		// A failed connection is only logged; hierarchy creation goes on and can still report
		// success.
		if (!motion.connectComponents(parentID, globalunitid, coord, logic)) {
			logger.error("createMotionHierarchy: Could not connect {} to {}", globalunitid, parentID);
		}
	}

	// innit motion sensors
	private void initMotionSensors() {

		for (SensorData sensorData : data.getSensors()) {
			initMotionSensor(sensorData);
		}
	}

	// used in on create.
	private void initMotionSensor(SensorData sensorData) {

		String coordID = sensorData.coordID; // coordinate to create sensor at.
		// A null mID attaches the sensor to the root component, through getMotionID(null).
		String mid = sensorData.mID; // Local unit id or null for root

		String MMCompID = getMotionID(mid);
		String sensorID = getMotionSensorID(sensorData);
		CoordSys coord = getOffset(coordID);
		Vector3f position = coord.getPosition();
		// A coordinate without a position places the sensor at a zero offset.
		Vector3f offset = (position == null) ? Vector3f.ZERO : position;

		Vector3f dir = sensorData.dir;
		float threshold = sensorData.threshold;

		boolean success = motion.createSensor(sensorID, MMCompID, null, offset, dir, threshold);
		if (!success) {
			logger.error("initMotionSensors: New sensor could not be created");
		}
	}

	// get ID used for managing sensors.
	private String getMotionSensorID(SensorData sensorData) {
		// Uses "_" as separator, unlike the '.' in motion component ids.
		String sensorID = owner.getID() + "_" + sensorData.id;
		return sensorID;
	}

	// enable or disable collision on all motion components.
	private void enableCollision(boolean flag) {
		// flag = true, enable collision component.

		if (flag && !canCollide()) {
			logger.warn("enableCollision.true called on non-colliding : {}", this);
			return;
		}

		for (GeoUnitPair each : geoUnitPairs) {
			motion.setComponentEnabled(each.getChild(), flag);
		}
	}

	/// used for resolving transform offsets, and sensors.
	public CoordSys getOffset(String offsetID) {

		// A null id is only logged, and the lookup continues with null.
		if (offsetID == null) {
			// DEVERROR
			logger.error("DEVERROR - called with null");
		}

		// Now looking for a local geometry coord.

		CoordSys res = getData().getCoord(offsetID);
		if (res != null) {
			logger.trace(DebugController.MARK, "found offset in geometry : {}/{}", this, offsetID);
			return res;
		}

		// not found in local geometry.
		logger.trace(DebugController.TEST, "did not find offset coordinates in 'geometry' : {}", offsetID);

		if ("default".equals(offsetID)) {
			return VBCoordSys.DEFAULT_COORDINATES;
		}

		// fall back to the coordinates of the visual.
		if (owner.getVisual() != null) {

			res = owner.getVisual().getCoord(offsetID);

			if (res != null) {
				return res;
			}
		}

		logger.warn("no offset found : {}. Using default", this + "/" + offsetID);

		return VBCoordSys.DEFAULT_COORDINATES;
	}

	// Public Accessor.

	public Iterable<Transform> getTransforms() {
		return transformLookupTable.values();
	}

	public Transform getTransform(String transformID) {
		if (transformID == null) {
			return null;
		}

		// Only the root id ignores case; other ids are looked up with exact case.
		if (transformID.equalsIgnoreCase(ROOT_ID)) {
			return getRootTransform();
		}

		Transform ret = transformLookupTable.get(transformID);
		// A missing transform is logged and null is returned, so callers must check for null.
		if (ret == null) {
			logger.error("transform not found : {} in {}", transformID, transformLookupTable);
		}
		return ret;
	}

	// remove motion components from manager.

	private void deleteMotionHierarchy() {
		// With no pairs recorded, only the root id is destroyed.
		if (geoUnitPairs.isEmpty()) {
			logger.trace(DebugController.MARK, "deleting : Component without collision data :{}", getID());
			if (!motion.destroyComponent(rootID)) {
				logger.error("delete: Unexpected error could not destroy {}", rootID);
			}
			return;
		}

		// we reverse the items in order to delete the heirarchy from bottom to
		// top.

		for (GeoUnitPair each : Reversed.reversed(geoUnitPairs)) {

			String parentID = each.getParent();
			String childID = each.getChild();
			// The root pair has a null parent, so it is only destroyed.
			if (parentID != null && !motion.disconnectComponents(parentID, childID)) {
				logger.error("delete: Unexpected error could not disconnect {} from {}", childID, parentID);
			}

			if (!motion.destroyComponent(childID)) {
				logger.error("delete: Unexpected error could not destroy {}", childID);
			}
		}
	}

	// release motion components and transforms.
	public void cleanUp() {

		// Both initTransforms and the transforms below depend on the root transform being dropped
		// here.
		rootTransform = null;
		deleteMotionHierarchy();

		transformLookupTable.clear();

		transformLookupTable = null;

	}

	/**
	 * Set the specified CollisionMode for this GeoComponent. See
	 * {@link CollisionMode} for possible modes.
	 * 
	 * @param mode
	 * @see CollisionMode
	 */
	public void setCollisionMode(CollisionMode mode) {

		// same mode.
		if (mode == collisionMode) {
			return;
		}
		collisionMode = mode;

		switch (mode) {

		case NONE:
			enableCollision(false);
			break;

		case PRIMARY:
			// On a non-colliding component, enableCollision(true) does nothing, but the BVH index
			// below is still set.
			enableCollision(true);
			for (GeoUnitPair each : geoUnitPairs) {
				motion.setBVHindex(each.getChild(), 0);
			}
			break;

		case SECONDARY:
			enableCollision(true);
			for (GeoUnitPair each : geoUnitPairs) {
				motion.setBVHindex(each.getChild(), 1);
			}
			break;
		default:

			break;
		}
	}

	public int getCollisionLogic() {
		return collLogic;
	}

	private String getID() {
		return owner.getID();
	}

	private boolean canCollide() {
		return canCollide;
	}

	/// we support location setting by coordinate.
	final public boolean place(CoordSys coord) {
		if (getRootTransform() == null) {
			logger.error("no rootTransform : {}", this);
			// A missing root transform is logged and reported as success.
			return true;
		}
		return getRootTransform().place(coord);
	}

	/// Trel = relative translation returns SUCCESS.
	public boolean move(Vector3f Trel) {
		// Needs initGeometry first, since the root transform is dereferenced directly. Sensors are
		// triggered only after a successful move.
		boolean moved = getRootTransform().move(Trel, getCollisionLogic());

		if (moved) {
			motion.triggerSensors();
		}

		return moved;
	}

	/// Rrel = relative rotation returns SUCCESS.
	public boolean turn(Rotation Rrel) {

		logger.debug(DebugController.SUBIN, "turning {} : {}", owner, Rrel);

		// Same rule as move: sensors are triggered only when the turn succeeds.
		boolean turned = getRootTransform().turn(Rrel, getCollisionLogic());

		if (turned) {
			motion.triggerSensors();
		}
		logger.debug(DebugController.SUBOUT, "turned {} : {}", owner, turned);

		return turned;
	}

	public boolean connect(String otherMID, CoordSys mcoord, CoordSys scoord) {
		return getRootTransform().connect(otherMID, mcoord, scoord);
	}

	public void disconnect(String otherMID) {
		getRootTransform().disconnect(otherMID);
	}

	// register the zone owner on all geounits.

	public void addZoneOwner(ZoneOwner zoneOwner, int index) {
		for (GeoUnitPair each : geoUnitPairs) {

			Object o = motion.getComponent(each.getChild());

			// Every motion component registered here is cast to GeoUnit; any other type throws
			// ClassCastException.
			GeoUnit geounit = (GeoUnit) o;

			geounit.addZoneListener(zoneOwner, index);
		}
	}

}
