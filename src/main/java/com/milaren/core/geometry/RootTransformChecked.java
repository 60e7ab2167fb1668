package com.milaren.core.geometry;

import com.milaren.core.GeoHolder;
import com.milaren.motion.MotionManager;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;
import com.milaren.visual.component.VisualSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The root transform is the parent of all sub transforms.
 * Location of the component is defined using this method relative
 * to the origo or another CoordSys.
 *
 */
class RootTransformChecked extends RootTransform {

	private static final Logger logger = LoggerFactory.getLogger(RootTransformChecked.class);

	private MotionManager motion;
	private VisualSource visual;
	/**
	 * Scratch objects reused across calls. geometricCompleteRel holds the last placed or connected
	 * pose.
	 */
	private final CoordSys invJTemp = new CoordSys();
	private final CoordSys offTemp = new CoordSys();
	private final CoordSys visualSlaveCoord = new CoordSys();
	private final CoordSys geometricCompleteRel = new CoordSys();

	private String parentMID = null; // MID of master if this is a slave

	RootTransformChecked(GeoHolder com) {
		super(com);
		init(com);
	}
	
	RootTransformChecked(GeoHolder com, TransformData data, CoordSys offset) {
		super(com, data, offset);
		init(com);
	}

	/**
	 * Both are read once. newRootTransform refuses an owner without a motion manager.
	 */
	private void init(GeoHolder owner) {
		motion = owner.getMotionManager();
		visual = owner.getVisual();
	}


	/*-* Class specific taskz *-*/

	/**
	 * Set the position and rotation parameters according to the
	 * relative transformation defined by the CoordSys.
	 * @param Crel CoordSys with the requested location
	 * @return false if the location is prohibited by CD
	 */
	public final boolean place(CoordSys Crel) {

		CoordSys effect = getJointEffects();

		// The pose sent is Crel followed by the joint effects, matching offset*effects in
		// computeCoordinates.
		geometricCompleteRel.xform(Crel, effect); // Crel*effect

		// Same logic value as connect and testForPenetration.
		int logic = 28;

		// The check runs before any state change, so on refusal the offset and the visual are
		// untouched.
		boolean succes = motion.placeComponent(getMMCompID(), geometricCompleteRel, logic, false);

		if(!succes) {
			String comp1 = motion.getConflictCompAID();
			String comp2 = motion.getConflictCompBID();
			logger.warn("{} collided with : {}", comp1, comp2);
			return false;
		}

		// set the offset
		super.setOffset(Crel);

		// The visual takes the motion manager's resulting transform rather than
		// geometricCompleteRel.
		CoordSys coord = motion.getRelativeTransform(getMMCompID());

		// NOTE this might return imprecise coordinates (physics)
		visual.setCoordinates(coord);

		return true;
	}

	/**
	 * Translates the root component by the specified vector.
	 * @param Trel Vector
	 * @return false if the location is prohibited by CD
	 */
	public final boolean move(Vector3f Trel, int collLogic) {

		// The visual is updated only when the manager moved the component. The result reflects
		// only the collision flag, so a refusal without a collision still returns true.
		boolean moved = motion.translateComponent(getMMCompID(), Trel, collLogic);

		if(moved) updateVisualPosition();
		else logger.warn("refused by MotionManager");

		return !motion.hasLastMoveCollided();
	}

	/**
	 * Rotates the root component around the specified rotation;
	 * that is optionally performed on a physical body.
	 * @param Rtemp Rotation
	 * @return false if the location is prohibited by CD
	 */
	public final boolean turn(Rotation Rtemp, int collLogic) {

		// Same contract as move: the visual follows a successful rotation, and the result reflects
		// only the collision flag.
		boolean rotated = motion.rotateComponent(getMMCompID(), Rtemp, collLogic);

		if(rotated) updateVisualPosition();
		else logger.warn("refused by MotionManager");

		return !motion.hasLastMoveCollided();
	}

	/**
	 * Update the visual position using the CoordSys from the MotionManager.
	 */
	private void updateVisualPosition() {
		logger.trace(DebugController.MARK, "trying to turn {}", visual);
		// If this is a slave we have no physics component, so
		// getRelativeTransform() must not be called.
		if(isMSConnection()) {
			logger.trace(DebugController.TEST, "updateVisualPosition on {} - found new connection : {}", getMMCompID(), parentMID);
			return;
		}

		// Fetch transform from MM
		CoordSys coord = motion.getRelativeTransform(getMMCompID());

		// Perform physics sync!
		visual.setCoordinates(coord);

		// Compute the new offset = coord*effect(-1)
		invJTemp.inverse( super.getJointEffects() );
		offTemp.xform(coord, invJTemp);
		// XXX It would be nice to return directly to some values
		//			see computeCoordinates() for the slave case.

		super.setOffset(offTemp);
	}

	/**
	 * Connects this component as a slave to the given parent component,
	 * joining the parent's connecting point <code>parentCoord</code> with
	 * this component's connecting point <code>childCoord</code>.
	 *
	 * TODO Connect should look at the away the component
	 * is oriented and allow the coordinates to have arbitrary values
	 * to ease the tedious work of calculating the needed
	 * CoordSys used to connect two objects.
	 *
	 * Note : This is considered to be incomplete.
	 *
	 * @param parentComponentID the component to be joined
	 *
	 * @param parentCoord connecting point on the parent component
	 *
	 * @param childCoord connecting point on this component
	 *
	 * @return false if the location is prohibited by CD
	 *
	 */
	public boolean connect(String parentComponentID, CoordSys parentCoord, CoordSys childCoord)
	{
		// Set before the attempt and cleared again if the motion manager refuses.
		parentMID = parentComponentID;

		super.setMSConnection(parentCoord, childCoord);
		// With the connection set, this yields geometricCompleteRel = parentCoord * (effects *
		// childCoord), and visualSlaveCoord = effects * childCoord.
		computeCoordinates(geometricCompleteRel, visualSlaveCoord);

		// Set flags
		int logic = 28;

		boolean connected = motion.connectComponents(parentComponentID, getMMCompID(), geometricCompleteRel, logic);

		if(!connected) {
			// Rollback. clearMSConnection also sets every joint parameter to 0 and resets the
			// effects.
			super.clearMSConnection();
			visualSlaveCoord.reset();
			parentMID = null;
			logger.warn("Connect.({},{}) - refused by MotionManager", parentComponentID, getMMCompID());
			return false;
		} // else parentMID is already set by above

		// move the visual component to the new location
		updateVisually();

		return connected;
	}

	/**
	 * Update the visual component post collision detection.
	 * @return always true
	 */
	private boolean updateVisually() {
		// perform visualisation onto the desired offset
		visual.setCoordinates(geometricCompleteRel);
		return true;
	}

	/**
	 * Disconnects the root component from the parent.
	 * Still lacks needed work to ensure it will work properly
	 * Withe the moving of roots still being worked on
	 * the full tests cant be performed.
	 * @param parentComponentID the component to disconnect from
	 */
	public void disconnect(String parentComponentID) {
		
		// On success clearMSConnection zeroes the joint parameters. The offset is not recomputed.
		boolean disconnected = motion.disconnectComponents(parentComponentID, getMMCompID());
		
		if(disconnected) {
			// Remove master/slave data since it is no longer valid
			// No visual update needed; the previous connect already placed it.
			super.clearMSConnection();
			logger.trace(DebugController.MARK, "Succesfully completed from {} to {}", parentComponentID, getMMCompID());
		}
		else {
			logger.warn("refused by MotionManager - from {} to {}", parentComponentID, getMMCompID());
		}
	}


}
