package com.milaren.motion;

import com.milaren.motion.datatypes.BoundingVolume;
import com.milaren.motion.datatypes.BoundingVolumeHierachi;
import com.milaren.motion.datatypes.GeoUnit;
import com.milaren.motion.datatypes.MotionSensor;
import com.milaren.motion.datatypes.MotionSensorOwner;
import com.milaren.motion.templates.BVData;
import com.milaren.motion.templates.CollisionData;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.Matrix3f;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains all accessible methods for detecting collisions between
 * {@link GeoUnit} objects. The class should be used in the following way: 1.
 * Create and add a set of {@link GeoUnit} objects. 2. Place as many
 * {@link GeoUnit} objects in the world as possible. 3. Connect several groups
 * of GeoUnit objects such that they become non-interleaving trees. 4. Place
 * GeoUnit trees in the world 5. Move the trees around, collision detection will
 * be automatically performed. 6. If necessary, move sub-trees of {@link GeoUnit} objects
 * relative to each other. 7. Create and add various motion sensors if e.g.
 * visualization of the connected components is desired.
 * <BR>
 * The MotionManager is the only interface of the package that should be invoked,
 * and none of the classes pertaining to its implementation should be altered or
 * instantiated outside the package.
 */
public class MotionManager {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.motion.MotionManager");
	/** This flag is used for handling hierarchic bounding volumes, root */
	public static final int BVH_ROOT	= 1;
	/** This flag is used for handling hierarchic bounding volumes, internal */
	public static final int BVH_INTERNAL = 2;
	/** This flag is used for handling hierarchic bounding volumes, leaves */
	public static final int BVH_LEAVES	= 4;
	/** This flag is used for handling hierarchic bounding volumes, root and leaves */
	public static final int BVH_ROOT_AND_LEAVES = (BVH_ROOT | BVH_LEAVES);

	/** This flag is used for scaling methods */
	public static final int SCALE_GEOMETRY	 = 1;
	/** This flag is used for scaling methods */
	public static final int SCALE_POSITION	 = 2;
	/** This flag is used for scaling methods */
	public static final int SCALE_LEAVESONLY = 4;
	/** This flag is used for scaling methods */
	public static final int SCALE_NONUNIFORM = 8;

	/**
	 * Shared by every MotionManager instance, since it is static.
	 */
	private static float collisionEnvelope = 0.001f;

	/**
	 * Every unit ever created, by ID, whether placed, unplaced or connected below another unit.
	 */
	private final Map<String, GeoUnit> geoUnits = new HashMap<String, GeoUnit>();
	/**
	 * Root units that have not been placed in the world yet.
	 */
	public List<GeoUnit> unPlaced = new ArrayList<GeoUnit>();
	/**
	 * Only tree roots are kept here: placeComponent adds roots only, doConnect removes the new
	 * child, and disconnectComponents adds the freed child as a new root. Membership of a unit's
	 * root is what counts as "placed".
	 */
	final List<GeoUnit> placed = new ArrayList<GeoUnit>();
	private final SensorController sensorController = new SensorController(this);
	private final CollisionManager collisionManager = new CollisionManager();

	/**
	 * Cleares all data from the MotionManager
	 */
	public void clear()
	{
		// Units, both placement lists, collision data and sensors are all dropped, so no sensor
		// keeps pointing at a removed unit.
		geoUnits.clear();
		unPlaced.clear();
		placed.clear();
		collisionManager.clear();
		sensorController.clear();
	}

	/** Returns collision envelope */
	public static float getCollisionEnvelope() {
		return collisionEnvelope;
	}

	/**
	 * Enables and disables collision handling
	 * @param flag collision = on/off
	 */
	public void enableCollision( boolean flag ) {
		collisionManager.enableCollision(flag);
	}

	/**
	 * Returns component placement in WORLD coordinates
	 * @param componentId The componentId to be returned
	 * @return TRC placement of componentId in world
	 */
	public CoordSys getWorldPlacement( String componentId ) {
		GeoUnit geoUnit = geoUnits.get(componentId);

		// An unknown ID yields a default CoordSys rather than null, so callers cannot tell it
		// apart from a unit at the default placement.
		if (geoUnit == null) {
			logger.error("getWorldPlacement: {} does not exist",componentId);
			return new CoordSys();
		}

		// World placement is returned with a zero center, so T and R alone describe it.
		return new CoordSys(geoUnit.Twcs,Vector3f.ZERO, geoUnit.Rwcs);
	}

	/**
	 * Returns the latest successful movement relative to the GeoUnit's parent, if no parent then relative to the world coordinate system.
	 * @param geoUnitId The geoUnitId
	 * @return Relative movement
	 */
	public CoordSys getRelativeTransform(String geoUnitId)
	{
		GeoUnit geoUnit = geoUnits.get(geoUnitId);

		if (geoUnit == null) {
			logger.error("getWorldPlacement: {} does not exist",geoUnitId);
			return new CoordSys();
		}

		// This is the unit's own state: relative to its parent when connected, relative to the
		// world only for a root.
		CoordSys coordSys = new CoordSys(geoUnit.state.T,geoUnit.state.C,geoUnit.state.R);
		return coordSys;
	}


	/**
	 * Computes the relative placement of two components in the world
	 * @param fromGeoUnitId The origin component
	 * @param toGeoUnitId The target
	 * @return The relative coordinate system of "to" with respect to "from"
	 */
	public CoordSys getRelativeTransform( String fromGeoUnitId, String toGeoUnitId ) {
		GeoUnit from = geoUnits.get(fromGeoUnitId);
		GeoUnit to = geoUnits.get(toGeoUnitId);
		return computeRelativeTransform(from, to);
	}

	/**
	 * private method for computing the relative transform
	 *
	 * @param from GeoUnit 1
	 * @param to GeoUnit 2
	 * @return CoordSys
	 */
	private CoordSys computeRelativeTransform( GeoUnit from, GeoUnit to ) {
		// The transpose inverts the world rotation because a rotation matrix is orthonormal.
		Matrix3f Rinv = from.Rwcs.transpose();
		Matrix3f R = Rinv.mul(to.Rwcs);
		// Example: from at (1,0,0) rotated 90 degrees about z, to at (1,1,0) unrotated. The
		// difference (0,1,0) times the transpose gives (1,0,0), so "to" lies one unit along the
		// local x axis of "from".
		Vector3f T = Rinv.mul(to.Twcs.sub(from.Twcs));
		return new CoordSys(T,Vector3f.ZERO,R);
	}

	/**
	 * Creates a {@link GeoUnit} with the specified ID and collision data. The GeoUnit will be added to
	 * the list of unplaced components. Motion detection will be applied upon placing the GeoUnit.
	 *
	 * @param comID Component ID
	 * @param data Bounding volume data
	 * @return true if operation did not fail
	 */
	public boolean createComponent( String comID, CollisionData data ) {
		// IDs are unique; a duplicate is refused and the existing unit is left untouched.
		if( geoUnits.containsKey(comID) ) {
			logger.error("createComponent: {} allready exist",comID);
			return false;
		}
		// The unit is built for the collision algorithm active at creation time.
		GeoUnit com = new GeoUnit(comID,data, collisionManager.getAlgorithm());
		geoUnits.put(com.ID, com);
		unPlaced.add(com);
		return true;
	}

	/**
	 * Remove a specified {@link GeoUnit} from collision detection.
	 * @param comID Component ID
	 * @return true if operation did not fail
	 */
	public boolean destroyComponent( String comID ) {
		logger.trace(DebugController.MARK, "destroyComponent: Invoked on {}",comID);
		GeoUnit com = geoUnits.get(comID);
		if( com == null ) {
			logger.error("destroyComponent: {} does not exist", comID);
			return false;
		}
		// Only a detached root without children can be destroyed, so no tree is left holding a
		// removed unit.
		if( !com.children().isEmpty() ) {
			logger.error("destroyComponent: {} must not have any children connected : {}", comID, com.children());
			return false;
		}
		if( com.parent != null ) {
			logger.error("destroyComponent: {} must not be connected to parent", comID);
			return false;
		}

		// Sensors are removed from both the controller and the unit before the unit itself goes
		// away.
		sensorController.removeSensors(com);
		com.removeSensors();

		geoUnits.remove(com.ID);
		unPlaced.remove(com);
		placed.remove(com);

		// algorithm 4 is the grid algorithm
		if (collisionManager.getAlgorithm() == 4) {
			collisionManager.removeFromGrid(com);
		}
		return true;
	}

	/**
	 * Place a {@link GeoUnit} in the world using a TRC coordinate system. Motion detection will be
	 * performed if the GeoUnit is a tree.
	 *
	 * @param comID ID of GeoUnit.
	 * @param CS A {@link CoordSys} object.
	 * @param logic Bitmask for traversal of hierarchy of bounding volumes, see {@link #BVH_ROOT_AND_LEAVES}.
	 * @param override If true, the GeoUnit is not added to the list of placed components.
	 * @return true if operation succeeded, false otherwise.
	 */
	public boolean placeComponent( String comID, CoordSys CS, int logic, boolean override )
	{
		return placeComponent(comID, CS.getPosition(), CS.getCenter(), CS.getRotation(), logic, override);
	}

	/**
	 * Place a {@link GeoUnit} in the world. Motion detection will be
	 * performed if GeoUnit is a tree.
	 *
	 * @param comID ID of GeoUnit.
	 * @param T The translation vector.
	 * @param C The center of rotation vector.
	 * @param Rot The rotation.
	 * @param logic Bitmask for traversal of hierarchy of bounding volumes, see {@link #BVH_ROOT_AND_LEAVES}.
	 * @param override If true, the GeoUnit is not added to the list of placed components.
	 * @return true if operation succeeded, false otherwise.
	 */
	private boolean placeComponent(	String comID, Vector3f T, Vector3f C, Rotation Rot, int logic, boolean override )
	{
		logger.trace(DebugController.MARK, "placeComponent: trying to place {} at pos = {} center = {} rotation = {}",
				new Object[] {comID, T, C, Rot} );
		// reduced to root only if the root of the tree is not placed yet
		int logicBitMask = logic;

		// Stays BVH_ROOT only when the unit's tree is not in the world yet; otherwise the caller's
		// mask is used.
		GeoUnit com = geoUnits.get(comID);
		if( com == null ) {
			logger.error("placeComponent: {} does not exist", comID);
			return false;
		}

		// A non-root unit is positioned relative to its parent; if its tree is not placed, the
		// check is limited to the root volumes.
		if( !com.isRoot() ) {
			logger.trace(DebugController.MARK, "placeComponent: {} was not the root",comID);
			if( !placed.contains(com.root) ) {
				logger.debug(DebugController.NOTE, "placeComponent: root of "+comID+" was not placed, no collision check performed yet");
				logicBitMask = BVH_ROOT;
			}
		}

		// The previous state is saved first so that a collision can roll the unit back to exactly
		// where it was.
		com.storeState();

		// Create rotation
		Matrix3f R = new Matrix3f();
		R.set(Rot);
		com.state.set(T,C,R);
		GeoUnit.computeWorldCoordinates(com);

		// Only this unit is checked against every placed root.
		List<GeoUnit> affected = Collections.singletonList(com);

		// 8 means a collision was found
		if( collisionManager.collision(affected, placed,logicBitMask) == 8 ) {
			// Both the relative state and the derived world coordinates are restored, so the two
			// stay consistent.
			com.restoreState();
			com.restoreWorldCoordinates();
			logger.trace(DebugController.MARK,"placeComponent: {} could not be placed",comID);
			return false;
		}

		// Only roots enter the placed list, and override skips this step, leaving the unit
		// unplaced while still positioned.
		if( !override && com.isRoot() ) {
			if ( !placed.contains(com) ) {
				unPlaced.remove(com);
				placed.add(com);
			}
		}

		// Sensors are refreshed only once the tree is in the world; moving a unit of an unplaced
		// tree fires nothing.
		if ( placed.contains(com.root) ) {
			sensorController.updateSensors(affected, placed);
		}
		return true;
	}

	/**
	 * Connect two {@link GeoUnit} trees. The second tree will become a sub-tree of the first.
	 * If the parent tree is placed in the world, the connection is checked for collisions.
	 *
	 * @param parentID ID of parent GeoUnit tree.
	 * @param childID ID of child GeoUnit tree.
	 * @param CS A {@link CoordSys} object.
	 * @param logic Bitmask for traversal of hierarchy of bounding volumes, see {@link #BVH_ROOT_AND_LEAVES}.
	 * @return true if operation succeeded, false otherwise.
	 */
	public boolean connectComponents( String parentID, String childID, CoordSys CS, int logic )
	{
		Vector3f T = new Vector3f( CS.getPosition() );
		Vector3f C = new Vector3f( CS.getCenter() );
		Matrix3f R = new Matrix3f( CS.getRotation() );

		GeoUnit parent = geoUnits.get(parentID);
		GeoUnit child = geoUnits.get(childID);

		// The child must be the root of its own tree, so a unit can never end up with two parents.
		if( parent == null || child == null ) {
			logger.error("{} and/or {} do not exist",parentID,childID);
			return false;
		}
		if( !child.isRoot() ) {
			logger.error("Child must be root component in its own tree (child= "+child.ID+", root="+child.root.ID+")");
			return false;
		}

		logger.debug(DebugController.SUBIN, "trying to connect {} to {} at pos = {} center = {} rotation = {}",
				new Object[] {childID, parentID, T, C, R} );
		// With the parent tree not in the world there is nothing to collide with, so the child is
		// linked without any check.
		if( !placed.contains(parent.root) ) {
			doConnect( parent, child, T, C, R );
			GeoUnit.computeWorldCoordinates(child);
			logger.debug(DebugController.SUBOUT, "connectComponents: {} was connected to {}",childID, parentID);
			return true;
		}
		// The child's world placement is built here because the collision check needs it before
		// the child is actually linked.
		Vector3f Twcs = new Vector3f( parent.Twcs );
		Vector3f Cwcs = Vector3f.ZERO;
		Matrix3f Rwcs = new Matrix3f( parent.Rwcs );
		Vector3f Ctemp = new Vector3f(C);
		Ctemp.negateThis();
		// The rotation turns about C: the offset is R*(-C) + C + T, so the point C itself only
		// moves by T. Example: C=(1,0,0), R a 90 degree turn about z, T zero gives R*(-C)=(0,-1,0)
		// and an offset of (1,-1,0).
		Vector3f temp = new Vector3f();
		temp.mul(R, Ctemp);
		temp.addThis(C);
		temp.addThis(T);
		// The local offset is turned into the parent's frame before being added to the parent's
		// world position.
		temp.mul(Rwcs, temp);
		Twcs.addThis(temp);
		// Composes the parent's world rotation with the child's relative rotation.
		Rwcs.mul(Rwcs, R);

		List<GeoUnit> affected = Collections.singletonList(child);
		child.storeState();
		// The child's state temporarily holds its world placement with zero center; doConnect
		// later replaces it with the relative T, C and R.
		child.state.set(Twcs,Cwcs,Rwcs);
		GeoUnit.computeWorldCoordinates(child);
		if( collisionManager.collision( affected, placed, logic ) == 8 ) {
			child.restoreState();
			child.restoreWorldCoordinates();
			// With algorithm 4, every unit of the refused child subtree is taken out of the grid.
			if (collisionManager.getAlgorithm() == 4) {
				List<GeoUnit> comList = new ArrayList<>();
				collisionManager.extractComponentList(child, comList);
				for (GeoUnit sub : comList) {
					collisionManager.removeFromGrid(sub);
				}
			}
			logger.debug(DebugController.SUBOUT, "connectComponents: {} could not be connected to {}",childID, parentID);
			return false;
		}

		// The linking happens only after the check passed, so a refused connection leaves both
		// trees unchanged.
		doConnect( parent, child, T, C, R );
		sensorController.updateSensors( affected, placed );
		logger.debug(DebugController.SUBOUT, "connectComponents: {} was connected to {}",childID, parentID);
		return true;
	}

	/**
	 * Helper method for connecting components, not to be reused!
	 */
	private void doConnect(GeoUnit parent, GeoUnit child, Vector3f T, Vector3f C, Matrix3f R)
	{
		// From here on the child's state is relative to the parent.
		child.state.set(T,C,R);
		child.parent = parent;
		child.setRoot( parent.root );
		parent.addChild( child );
		unPlaced.remove( child );
		// The child is no longer a root, so it must leave the placed list; only its root
		// represents the tree.
		placed.remove( child );

		// algorithm 2 is the GeoUnit tree algorithm
		if (collisionManager.getAlgorithm() == 2) {
			child.updateUnitBoundingVolumes();
		} else {
			logger.trace( DebugController.MARK, "updateUnitBoundingVolumes: GeoUnit tree algorithm is not used so there is no need to do update component bounding volumes.");
		}
	}

	/**
	 * Disconnects the child tree from the parent tree, i.e. the child tree
	 * will be a new tree positioned at its world location.
	 *
	 * @param parentID ID of parent GeoUnit tree.
	 * @param childID ID of child GeoUnit tree.
	 * @return true if operation succeeded, false otherwise.
	 */
	public boolean disconnectComponents( String parentID, String childID )
	{
		GeoUnit parent = geoUnits.get(parentID);
		GeoUnit child = geoUnits.get(childID);

		if( parent == null ) {
			logger.error("{} do not exist",parentID);
			return false;
		}
		if( child == null ) {
			logger.error("{} do not exist",childID);
			return false;
		}
		if( !parent.sameTree(child) ) {
			logger.error("The specified components do not belong to the same component tree.(Parent="+parent.ID+", child="+child.ID+", parentRoot="+parent.root.ID+", childRoot="+child.root.ID+")");
			return false;
		}
		// Both directions of the link must agree; membership in the same tree alone is not enough.
		if( !parent.children().contains(child) || child.parent != parent ) {
			logger.error("The specified parent and child is not actually parent and child.");
			return false;
		}

		// Only a warning: the child is freed and added to the placed list even when the parent
		// tree is not in the world.
		if( !placed.contains(parent.root) ) {
			logger.warn("Parent tree must be placed in the world coordinate system");
		}

		// Since the child's world placement is stored with a zero center, the new root stays
		// exactly where it was in the world.
		Vector3f T = new Vector3f(child.Twcs);
		Vector3f C = Vector3f.ZERO;
		Matrix3f R = new Matrix3f( child.Rwcs );

		child.state.set(T,C,R);
		child.parent = null;
		child.setRoot( child );
		parent.removeChild( child );
		// No collision check is made, since the child does not move.
		placed.add( child );

		if (collisionManager.getAlgorithm() == 2) {
			// The parent's subtree volumes shrink with the child gone, so the unit tree algorithm
			// refreshes them.
			parent.updateUnitBoundingVolumes();
		} else {
			logger.trace( DebugController.MARK, "updateUnitBoundingVolumes: GeoUnit tree algorithm is not used so there is no need to do update component bounding volumes.");
		}
		return true;
	}

	/**
	 * Translate a {@link GeoUnit} relative to its current world position.
	 * Motion detection will be performed. The translation operation is
	 * performed in the world coordinate system.
	 *
	 * @param comID ID of GeoUnit.
	 * @param dT A delta translation vector of the corresponding GeoUnit.
	 * @param logic Bitmask for traversal of hierarchy of bounding volumes, see {@link #BVH_ROOT_AND_LEAVES}.
	 * @return true if operation succeeded and no collision occurred, false if either operation failed or collision occurred.
	 */
	public boolean translateComponent( String comID, Vector3f dT, int logic )
	{
		logger.trace(DebugController.MARK, "translateComponent: trying to translate {} with dT = {}",comID,dT);
		GeoUnit com = geoUnits.get(comID);
		if( com == null ) {
			logger.error("translateComponent: {} does not exist",comID);
			return false;
		}
		// Only placed roots can be moved; connected units move with their root or through
		// placeComponent.
		if( !placed.contains( com ) ) {
			logger.error("translateComponent: "+comID+" is not a root, or has not been placed yet, and can therefore not be moved.");
			return false;
		}

		List<GeoUnit> affected = Collections.singletonList( com );
		Rotation dR = new Rotation(0f, 1f, 0f, 0f);
		// The move is checked by SimulationManager against all placed roots.
		SimulationManager simulationManager = new SimulationManager( collisionManager, affected, placed, logic );
		boolean result = simulationManager.simulate( dT , dR );

		// Sensors are updated only when the move succeeded.
		if( result ) {
			sensorController.updateSensors( affected, placed );
		}
		return result;
	}

	/**
	 * Rotate a {@link GeoUnit} compared to its current position, all the way around the C point,
	 * which is an attribute of the GeoUnit.
	 *
	 * @param comID ID of GeoUnit.
	 * @param R A delta rotation of the corresponding GeoUnit.
	 * @param logic Bitmask for traversal of hierarchy of bounding volumes, see {@link #BVH_ROOT_AND_LEAVES}.
	 * @return true if operation succeeded and no collision occurred, false if either operation failed or collision occurred.
	 */
	public boolean rotateComponent( String comID, Rotation R, int logic )
	{
		GeoUnit com = geoUnits.get(comID);
		if( com == null ) {
			logger.error("rotateComponent: {} does not exist",comID);
			return false;
		}
		// Same rule as for translation: only placed roots can be rotated.
		if( !placed.contains( com ) ) {
			logger.error("rotateComponent: "+comID+" is not a root, or has not been placed yet, and can therefore not be moved.");
			return false;
		}

		List<GeoUnit> affected = Collections.singletonList( com );
		// Zero translation, so only the rotation moves the unit.
		Vector3f dT = Vector3f.ZERO;
		SimulationManager simulationManager = new SimulationManager( collisionManager, affected, placed, logic );
		boolean result = simulationManager.simulate( dT , R );

		if( result ) {
			sensorController.updateSensors(affected, placed);
		}
		return result;
	}

	/**
	 * Helper test if {@link GeoUnit} was placed in the world coordinate system or not.
	 *
	 * @param comID ID of GeoUnit.
	 * @return true if operation did not fail and comID was indeed placed, false if comID was not placed or the operation failed.
	 */
	public boolean isPlaced( String comID ) {
		logger.trace(DebugController.MARK,"isPlaced: testing {} for placement",comID);
		GeoUnit com = geoUnits.get(comID);
		if( com == null ) {
			logger.error("isPlaced: {} does not exist",comID);
			return false;
		}
		// Tested through the root, so a connected unit counts as placed whenever its tree is.
		if( placed.contains(com.root) ) {
			logger.trace(DebugController.MARK,"isPlaced: {} was placed",comID);
			return true;
		}
		logger.trace(DebugController.MARK,"isPlaced: {} was NOT placed",comID);
		return false;
	}

	/**
	 * Test if there are any collisions between {@link GeoUnit} objects.
	 * @param logic bitmask for traversal of hierarchy of bounding volumes, see {@link #BVH_ROOT_AND_LEAVES}
	 * @return true if a collision was found, false if no collision was found.
	 */
	public boolean anyCollisions( int logic )
	{
		// Every placed root is checked against all placed roots. A copy is passed, not the placed
		// list itself, as the affected set.
		List<GeoUnit> affected = new ArrayList<GeoUnit>( placed );
		int result = collisionManager.collision(affected,placed,logic);

		if( result == 8 ) {
			return true;
		} else  {
			return false;
		}
	}

	/**
	 * Tests if the collision algorithms finds any conflicts between the given
	 * GeoUnit and any other GeoUnit in the world.
	 * @param comID The ID of the GeoUnit to test from
	 * @param logic The traversal logic to use ({@link #BVH_ROOT_AND_LEAVES} most common)
	 * @return true if conflict, false otherwise.
	 */
	public boolean anyCollisions(String comID, int logic )
	{
		GeoUnit com = geoUnits.get(comID);
		if( com == null ) {
			logger.error("anyCollisions: {} does not exist",comID);
			return false;
		}
		// An unplaced unit yields false, the same answer as no collision.
		if( !placed.contains( com.root ) ) {
			logger.error("anyCollisions: {} was not placed and can therefore not collide with anything else.",comID);
			return false;
		}

		List<GeoUnit> affected = Collections.singletonList( com );
		int result = collisionManager.collision( affected, placed, logic );

		if( result == 8 ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Retrieves the bounding volume hierarchy for a specified {@link GeoUnit}. Use the
	 * zone index default of 0
	 *
	 * @param comID ID of GeoUnit.
	 * @param flags bitmask for retrieval of hierarchy: {@link #BVH_ROOT} , {@link #BVH_ROOT_AND_LEAVES}, ...
	 * @return List of {@link BVData} if operation succeeded, an empty list otherwise.
	 */
	public List<BVData> getBoundingVolumes( String comID, int flags )
	{
		return getBoundingVolumes(comID,0, flags);
	}

	/**
	 * Retrieves the bounding volume hierarchy for a specified {@link GeoUnit}.
	 *
	 * @param comID ID of GeoUnit.
	 * @param zoneindex The zone index of the bounding volume data
	 * @param flags bitmask for retrieval of hierarchy: {@link #BVH_ROOT} , {@link #BVH_ROOT_AND_LEAVES}, ...
	 * @return List of {@link BVData} if operation succeeded, an empty list otherwise.
	 */
	public List<BVData> getBoundingVolumes( String comID, int zoneindex, int flags )
	{
		GeoUnit com = geoUnits.get(comID);
		if( com == null ) {
			logger.error("getBoundingVolumes: {} does not exist",comID);
			return Collections.emptyList();
		}
		// A unit without collision data has no hierarchy to return.
		if( com.count <= 0 ) {
			logger.trace(DebugController.MARK, "getBoundingVolumes: {} did not have any collision data",comID);
			return Collections.emptyList();
		}

		// The hierarchy currently selected by BVHindex is used.
		BoundingVolumeHierachi bvh = com.BVHs[com.BVHindex];
		return bvh.getBoundingVolumes( flags, zoneindex );
	}

	/**
	 * Retrieves the {@link BVData} of the bounding volume of a specified {@link GeoUnit}.
	 *
	 * @param comID ID of GeoUnit.
	 * @return The {@link BVData} if the GeoUnit has a bounding volume, null otherwise.
	 */
	public BVData getComponentBoundingBox( String comID )
	{
		GeoUnit com = geoUnits.get(comID);
		if( com == null ) {
			logger.error("getComponentBoundingVolume: {} does not exist",comID);
			return null;
		}
		if( com.BV != null ) {
			BVData bvdata = com.BV.extractData();
			return bvdata;
		}
		return null;
	}

	/**
	 * Returns a reference to an GeoUnit
	 * @param comID GeoUnit ID
	 * @return The GeoUnit with corresponding id
	 */
	public GeoUnit getComponent(String comID) {
		return geoUnits.get(comID);
	}

	/**
	 * Scales the {@link BoundingVolumeHierachi} for a certain {@link GeoUnit} collision data element.
	 * See the MotionManager.SCALE_NAME definitions for the supported scaling methods.
	 *
	 * @param comID ID of GeoUnit.
	 * @param bvhIndex The index of the  hierarchy to scale
	 * @param zoneIndex The zone index
	 * @param scale The scale value
	 * @param scalemethod What part of the BVH should be scaled
	 * @return true if operation succeeded.
	 */
	public boolean scaleBoundingVolumeHieararchy( String comID, int bvhIndex, int zoneIndex, float scale, int scalemethod ) {
		// Example: SCALE_GEOMETRY | SCALE_LEAVESONLY = 5 scales sizes, not positions, and only
		// leaf volumes.
		final boolean scalesize = ( scalemethod & SCALE_GEOMETRY ) != 0;
		final boolean scalepos = ( scalemethod & SCALE_POSITION ) != 0;
		// The flag is inverted: without SCALE_LEAVESONLY, every volume is scaled.
		final boolean allvolumes = ( scalemethod & SCALE_LEAVESONLY ) == 0;
		String str = "'" + comID + "' - scaling (geometry, position, all) " + scalesize + "/" + scalepos + "/" + allvolumes;
		logger.trace(DebugController.TEST, str);

		GeoUnit com = geoUnits.get(comID);
		if( com == null ) {
			logger.error("scaleBoundingVolumeHieararchy: {} does not exist",comID);
			return false;
		}
		if( bvhIndex < 0 || bvhIndex >= com.count ) {
			logger.error("scaleBoundingVolumeHieararchy: Illegal BVH index");
			return false;
		}

		BoundingVolumeHierachi bvh = com.BVHs[bvhIndex];
		// A subzone is chosen only when the index differs from the hierarchy's own zone and
		// subzones exist; otherwise the top-level hierarchy is scaled.
		if( (zoneIndex != bvh.zoneindex) && bvh.subzones != null )
 {
			if( bvh.subzones == null || zoneIndex < 0 || zoneIndex >= bvh.subzones.length )
 {
				logger.error("Illegal zoneindex : {}",zoneIndex);
				return false;
			}
			bvh = bvh.subzones[zoneIndex];
		}

		for( int i = 0; i < bvh.count; i++ )
 {
			BoundingVolume vol = bvh.volumes[i];
			// Size and position are scaled independently, each by the same factor.
			if( vol.isLeaf() || allvolumes )
 {
				if (scalesize)
					vol.scale( scale );
				if (scalepos)
					vol.scalePosition( scale );
			}
		}
		logger.trace(DebugController.MARK, "scaleBoundingVolumeHieararchy: BVs was succesfully scaled");
		return true;
	}

	/**
	 * Returns the current {@link BoundingVolumeHierachi} index valid
	 * for a certain {@link GeoUnit} indicating what collision data is in use.
	 * Returns -1 if operation failed.
	 *
	 * @param comID ID of GeoUnit.
	 * @return The index of the bounding volume hierarchy used by the component.
	 */
	public int getBVHindex( String comID )
	{
		GeoUnit com = geoUnits.get(comID);
		if( com == null ) {
			logger.error("getBVHindex: {} does not exist",comID);
			return -1;
		}
		logger.trace(DebugController.MARK, "getBVHindex: BVH index was succesfully retrived");
		return com.BVHindex;
	}

	/**
	 * Sets the current {@link BoundingVolumeHierachi} index valid
	 * for a certain {@link GeoUnit}.
	 *
	 * @param comID ID of GeoUnit.
	 * @param newIndex Set this {@link GeoUnit} to use this index of bounding volume hierarchy.
	 * @return true if operation succeeded.
	 */
	public boolean setBVHindex(String comID, int newIndex)
	{
		GeoUnit com = geoUnits.get(comID);
		if( com == null ) {
			logger.error("setBVHindex: {} does not exist",comID);
			return false;
		}

		// The index must point into the unit's collision data and to a present hierarchy.
		if( newIndex < 0 || newIndex >= com.count ) {
			logger.error("setBVHindex: {} was not a valid value must be in [0..{}]",newIndex,com.count);
			return false;
		} else if( com.BVHs[newIndex] == null ) {
			logger.error("setBVHindex: {} points to a null-bvh entry",newIndex);
			return false;
		}

		// Only relevant for the grid algorithm
		if (collisionManager.getAlgorithm() == 4) {
			// Grid data depends on the selected hierarchy, so the unit leaves the grid under the
			// old index before switching.
			collisionManager.removeFromGrid(com);
		}
		com.BVHindex = newIndex;
		// Only relevant for the grid algorithm
		if (collisionManager.getAlgorithm() == 4) {
			// Grid data is recalculated for the new index before the unit is added back.
			com.calcGridData(newIndex);
			List conflicts = collisionManager.addToGrid(com);
			// False is returned on conflicts, but the new index is already in effect at that
			// point.
			if (!conflicts.isEmpty()) {
				logger.error("conflicts : {}",conflicts);
				return false;
			}
		}
		logger.trace(DebugController.MARK, "setBVHindex: BVH index was set succesfully");
		return true;
	}

	/**
	 * Tests if a certain {@link GeoUnit} is enabled or disabled. This operation does not make much
	 * sense if no collision detection is performed...
	 *
	 * @param comID ID of GeoUnit.
	 * @return true if the test succeeded and comID was enabled, false if operation failed or comID was disabled.
	 */
	public boolean isComponentEnabled( String comID )
	{
		GeoUnit com = geoUnits.get(comID);
		if( com == null ) {
			logger.error("isComponentEnabled: {} does not exist",comID);
			return false;
		}
		return com.enabled;
	}

	/**
	 * Enables a disabled {@link GeoUnit} or disables an enabled GeoUnit. A GeoUnit without
	 * collision data can not be enabled.
	 *
	 * @param comID ID of GeoUnit.
	 * @param value the value if the specified component is to be enabled or disabled.
	 */
	public void setComponentEnabled(String comID, boolean value) {
		GeoUnit com = geoUnits.get(comID);
		if( com == null ) {
			logger.error("setComponentEnabled: {} does not exist",comID);
			return;
		}

		// Setting the current value again does nothing, including no grid change.
		if( com.enabled == value ) {
			return;
		} else if( value && com.count == 0 ) {
			logger.warn("setComponentEnabled: Collision detection can not be preformed on a component with no collison data");
		} else {
			// The grid is brought in line before the flag changes.
			if (collisionManager.getAlgorithm() == 4) {
				if( !value ) {
					collisionManager.removeFromGrid(com);
				} else {
					collisionManager.addToGrid(com);
				}
			}
			com.enabled = value;
		}
	}
	/**
	 * Tests if the MM is currently doing collision detection
	 */
	public boolean isCollisionEnabled() {
		// Any algorithm other than 0 counts as enabled.
		return collisionManager.getAlgorithm() != 0;
	}

	/**
	 * Set to true to gain the benefit of collisiondetection (simulation) or false to turn it off.
	 * Turning off collision detection can be used to easier manipulate the graphics.
	 *
	 * @param value if the MotionManager should perform collision detection.
	 */
	public void setCollisionEnabled(boolean value ) {
		// Enabling always selects algorithm 1, replacing whatever algorithm was active before.
		if( value )
			collisionManager.setAlgorithm( 1 );
		else
			collisionManager.setAlgorithm( 0 );
	}

	/**
	 * Tests if a certain {@link GeoUnit} will be ignored in collision detection.
	 * @param comID ID of GeoUnit.
	 * @return True if the GeoUnit will be ignored, false if not.
	 */
	public boolean isComponentBoundingVolumeIgnored(String comID) {
		GeoUnit com = geoUnits.get(comID);
		if( com == null ) {
			logger.error("isComponentBoundingVolumeIgnored: {} does not exist",comID);
			return false;
		}
		return com.ignoreBV;
	}

	/**
	 * Makes a certain {@link GeoUnit} ignored by collision detection or not.
	 * @param comID ID of GeoUnit.
	 * @param value the value if the specified component is to be ignored or not.
	 */
	public void setIgnoreComponentBoundingVolume(String comID, boolean value) {
		GeoUnit com = geoUnits.get(comID);
		if( com == null ) {
			logger.error("setIgnoreComponentBoundingVolume: {} does not exist",comID);
			return;
		}

		// Ignoring requires a bounding volume to exist; turning ignoring off is always allowed.
		if( value && com.BV == null ) {
			logger.warn("setIgnoreComponentBoundingVolume: GeoUnit bounding volumes can not be turned on if component does not have one.");
		} else {
			com.ignoreBV = value;
		}
	}



	/**
	 * Creates and adds a {@link MotionSensor} attached to a GeoUnit. Sensors can be used to e.g.
	 * visualize what components interact with each other. All sensors must have unique IDs.
	 *
	 * @param sensorID ID of the sensor to be created if it does not already exist.
	 * @param comID The ID of the GeoUnit used to create the sensors.
	 * @param owner The owner of the sensor.
	 * @param P A point attached to the GeoUnit in local coordinates.
	 * @param V The normal vector of the specified point P.
	 * @param locationThreshold The threshold of the sensor.
	 * @return True if the operation succeeded and the sensor was successfully created, false if the operation failed or it did already exist.
	 */
	public boolean createSensor(String sensorID, String comID, MotionSensorOwner owner, Vector3f P, Vector3f V, float locationThreshold ) {
		// Sensor IDs are unique across the controller; a duplicate is refused before the unit is
		// looked up.
		if( sensorController.getSensor(sensorID) != null ) {
			logger.error("createSensor: {} already exist",sensorID);
			return false;
		}
		GeoUnit com = geoUnits.get(comID);
		if( com == null ) {
			logger.error("createSensor: {} does not exist",comID);
			return false;
		}

		MotionSensor sensor = new MotionSensor(sensorID,owner,com,P,V,locationThreshold);
		// The sensor is registered in both the controller and the unit; destroyComponent removes
		// it from both.
		sensorController.addSensor(sensor);
		com.addSensor(sensor);
		logger.trace(DebugController.MARK, "createSensor: {} was created",sensorID);
		return true;
	}

	/**
	 * Enables the specified sensor.
	 * @param sensorID The unique id of the sensor.
	 * @return true, set to true if the specified sensor was found and enabled successful.
	 */
	public boolean enableSensor( String sensorID ) {
		MotionSensor sensor = sensorController.getSensor(sensorID);
		if( sensor == null ) {
			logger.error("enableSensor: {} does not exist",sensorID);
			return false;
		}
		sensor.enable();
		return true;
	}

	/**
	 * Disables the specified sensor.
	 * @param sensorID The unique id of the sensor.
	 * @return true, set to true if the specified sensor was found and disable successful.
	 */
	public boolean disableSensor( String sensorID ) {
		MotionSensor sensor = sensorController.getSensor(sensorID);
		if( sensor == null ) {
			logger.error("disableSensor: {} does not exist",sensorID);
			return false;
		}
		sensor.disable();
		return true;
	}

	/**
	 * Enable the sensor events
	 * @param flag Enable/Disable flag for sensor events
	 */
	public void enableSensorEvents(boolean flag) {
		sensorController.enable(flag);
	}

	/**
	 * Get the owner of a sensor
	 * @param sensorID The unique id of the sensor.
	 * @return Returns the owner, Returns null if sensor does not exist
	 */
	public MotionSensorOwner getSensorOwner(String sensorID) {
		MotionSensor sensor = sensorController.getSensor( sensorID );
		if( sensor == null ) {
			logger.error("getSensorOwner: {} does not exist", sensorID);
			return null;
		}
		return sensor.owner;
	}

	/**
	 * Set the owner of a sensor
	 * @param sensorID The unique id of the sensor
	 * @param owner The object pointing to the new owner object
	 * @param plugGeoUnitId the geounit id which the plug for this sensor is attached to
	 */
	public void setSensorOwner(String sensorID, MotionSensorOwner owner, String plugGeoUnitId) {
		MotionSensor sensor = sensorController.getSensor(sensorID);
		if (sensor == null) {
			logger.error( "setSensorOwner : Sensor with id '{}' does not exist",sensorID);
			return;
		}
		String sensorGeoUnitId = sensor.getAttachedId();
		// A mismatch is only warned about; the owner is still set.
		if (!sensorGeoUnitId.equals(plugGeoUnitId)) {
			logger.warn("sensor and plug are not on the same geounit. Visualization of sensors will be wrong. Sensor-GeoUnit={}. Plug-GeoUnit={}",
					sensorGeoUnitId, plugGeoUnitId);
		}
		// A null owner is accepted.
		sensor.owner = owner;
		if (owner != null)
			logger.trace( DebugController.MARK, "setSensorOwner : An owner to sensor '{}' succesfully set", sensorID );
		else
			logger.trace( DebugController.MARK, "setSensorOwner : new owner on {} was null", sensorID );
	}

	/**
	 * Returns the geoUnit ID that this sensor has been connected to
	 * @param sensorID The ID of the sensor
	 * @return The geoUnit this sensor is connected to
	 */
	public String getAttachedComponent(String sensorID) {
		MotionSensor sensor = sensorController.getSensor( sensorID );
		if( sensor == null ) {
			logger.error("getAttachedComponent: {} does not exist", sensorID);
			return null;
		}
		return sensor.getAttachedId();
	}


	/**
	 * Check if last move operation collided. If move last operation has not had the collision or the operation failed, false is returned.
	 * If collision occurred, obtain the ids of the involved components by calling {@link MotionManager#getConflictCompAID()} and {@link MotionManager#getConflictCompBID()}.
	 *
	 * @return boolean if the last move operation collided.
	 */
	public boolean hasLastMoveCollided() {
		return collisionManager.hasLastMoveCollided();
	}

	/**
	 * Ids for the first conflictive component. Returns null if no conflict occurred in the last operation.
	 *
	 * @return String ids (may be null)
	 */
	public String getConflictCompAID() {
		return collisionManager.getConflictCompAID();
	}

	/**
	 * Ids for the second conflictive component. Returns null if no conflict occurred in the last operation.
	 *
	 * @return String ids (may be null)
	 */
	public String getConflictCompBID() {
		return collisionManager.getConflictCompBID();
	}

	/**
	 * Method for accessing geoUnit components
	 * @return Iterator
	 */
	public Iterator getGeoUnitIterator() {
		// Covers all created units, placed or not.
		return geoUnits.values().iterator();
	}

	/**
	 * Loop the sensors and fire sensor-event attached objects
	 */
	public void triggerSensors() {
		sensorController.fireSensorEvents();
	}

	/**
	 * Get the sensor controller
	 * @return The sensor controller in this MotionManager;
	 */
	public SensorController getSensorController() {
		return sensorController;
	}
}
