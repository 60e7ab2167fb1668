package com.milaren.core.geometry;

import com.milaren.core.ComponentMove;
import com.milaren.core.GeoHolder;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.CoordSys;
import com.milaren.visual.TransformNode;
import com.milaren.visual.VisualHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pose of one transform: offset*effects, or master*(effects*slave) while connected as a slave. The
 * pose is pushed to the motion manager and to the visual handle.
 */
public class Transform  {

	private static final Logger logger = LoggerFactory.getLogger(Transform.class);

	/*-* Configuration *-*/

	public static final boolean TEST_NEWDESIGNFOR_JOINTSONROOT = true;

	/*-* Data *-*/

	private String id;
	private GeoHolder owner;

	// XXX ActiveGeometry
	private String mmcompid;

	public String getMMCompID() { return mmcompid; }

	/*-* Calculation *-*/

	private final CoordSys offset;
	/**
	 * Cached product of all joint effects. It is recomputed in initJoints and setJointParameter,
	 * and oldEffects holds the backup for rollback.
	 */
	private final CoordSys effects;
	private CoordSys master;
	private CoordSys slave;
	private CoordSys visualSlave;
	private CoordSys transform;
	private CoordSys oldEffects; // copy

	/*-* Visual handling *-*/

	private VisualHandle handle;

	public VisualHandle getHandle() { return handle; }

	private String hid; // temporary

	/*-* Joints *-*/

	private final Map<String,Joint> jointStorage;
	/**
	 * Order matters: the rotation joint sits at index 0, followed by line joints in the order
	 * given.
	 */
	private final List<Joint> joints;

	/*-* Constructors, initializers *-*/

	private boolean isMSConnection;
	
	/**
	 * Fetches information about master/slave connection
	 *
	 * @return connection
	 */
	protected boolean isMSConnection() {
		return this.isMSConnection;
	}
	
	/**
	 * Creates a new Transform with the joints defined by the given data.
	 * @see Joint
	 */
	protected Transform(GeoHolder com, TransformData data, CoordSys offset) {

		id = null;
		owner = null;
		mmcompid = null;
		this.offset = new CoordSys();
		effects = new CoordSys();
		master = null;
		slave = null;
		visualSlave = new CoordSys();
		transform = new CoordSys();
		oldEffects = new CoordSys();
		handle = null;
		hid = null;
		jointStorage = new HashMap<String,Joint>();
		joints = new ArrayList<Joint>();
		isMSConnection = false;

		if(com == null) {
			logger.error("init: Missing component");
			return;
		}
		
		if(data == null) {
			logger.error("init: Missing transform data");
			return;
		}

		if(data.hid == null) {
			logger.error("init: Missing visual handle identifier - defaulting to 'transform'");
			// Writes the default into the caller's TransformData.
			data.hid = "transform";
		}

		init(com, data, offset);
	}
	
	/**
	 * Root variant with id "root" and hid "transform", and no joints.
	 */
	protected Transform(GeoHolder com) {

		id = null;
		owner = null;
		mmcompid = null;
		offset = new CoordSys();
		effects = new CoordSys();
		master = null;
		slave = null;
		visualSlave = new CoordSys();
		transform = new CoordSys();
		oldEffects = new CoordSys();
		handle = null;
		hid = null;
		jointStorage = new HashMap<String,Joint>();
		joints = new ArrayList<Joint>();
		isMSConnection = false;

		if(com == null) {
			logger.error("init: Missing component");
			return;
		}

		init(com, null, null);
	}

	private void init(GeoHolder com, TransformData data, CoordSys offset) {
		owner = com;
		if(data != null) {
			id = data.id;
			mmcompid = owner.getMotionID(data.id);
			hid = data.hid;
		} else {
			// root default values
			id = "root";
			mmcompid = owner.getMotionID("root");
			hid = "transform";
		}

		// Only set offset if valid
		if(offset != null) setOffset(offset);
		
		// Perform lookup afterwards in order to avoid lock
		if( hid != null && !hid.equalsIgnoreCase("auto") ) {
			this.handle = lookupVisualHandle(hid);
		}

		// Without a handle, the joints and the initial placement are skipped.
		if(handle == null) {
			logger.error("init: Could not find visual handle {} on transform {} on {}", new Object[]{hid, this, owner});
			return;
		}

		if(data != null) {
			initJoints(data.getJointData());
		}

		/* Now we initialize the ActiveGeometry becuase offset is 
		 * computed on the joinparameters.*/
		initOffset();

	}

	private void initOffset() {

		computeCoordinates(transform, visualSlave);
		// The result of the initial placement is not checked.
		owner.getMotionManager().placeComponent(getMMCompID(), transform, 1, true);

		updateVisually(null);
	}

	private VisualHandle lookupVisualHandle(String hid) {

		if(owner.getVisual() == null) return null;

		// Lookup handle on the given
		return owner.getVisual().getHandle(hid, false);
	}

	/**
	 * Expects JointData elements. A second rotation joint or an unknown type stops reading; joints
	 * already added stay, but effects is not computed.
	 */
	private void initJoints(Iterator iter)
	{
		boolean revolute = false;

		if(iter == null)
		{
			logger.warn("No joints on Transform {}", this);
			return;
		}
		
		while (iter.hasNext()) {

			JointData jdata = (JointData)iter.next();

			Joint joint = null;

			if(jdata.type.equalsIgnoreCase("line")) {
				joint = new LineJoint(jdata);
				joints.add(joint);
			} else if(jdata.type.equalsIgnoreCase("rotation")) {

				// FIXME Temp. hack to ensure rotation is first in effects
				if(revolute) {
					logger.error("Only one rotation joint is allowed on a transform.");
					return;
				}
				joint = new RotationJoint(jdata);
				revolute = true;
				joints.add(0, joint);
			} else {
				logger.error("Unrecognized joint type='{}' on Transform {}", jdata.type, this );
				return;
			}

			// A duplicate id replaces the map entry while the list keeps both joints.
			jointStorage.put(joint.getID(), joint);
		}

		computeJointEffects(effects);
	}

	/*-* Implementation *-*/


	/**
	 * Sets the offset from the root to this Transform.
	 *
	 * NOTE: This method is not supposed to be used by subclasses!
	 * 			modifying offset only occurs initially and during disconnect()
	 *			which might be extended by subclasses for custom behaviour.
	 */
	void setOffset(CoordSys value) {
		logger.trace(DebugController.MARK,
				"Trying to change offset : {}", this);

		if(value == null) {
			logger.error("Specified value was null on transform {}", this);
			return;
		}

		offset.setCoordSys(value);

		logger.trace(DebugController.MARK, "offset was set to {}", offset);
	}

	/**
	 * Alters the parameter of the joint with the given ID.
	 * The old value is restored if the new pose collides.
	 * @see Joint
	 *
	 * @param jointID is the identification for the wanted joint parameter
	 * 			to be altered
	 *
	 * @param parameter the new joint parameter value
	 * @return false if the joint is missing or the new pose collides
	 */
	public boolean setJointParameter(String jointID, float parameter)
	{
		if(jointID == null) {
			logger.error("Missing joint identifier on transform {}", this);
			return false;
		}

		Joint joint = jointStorage.get(jointID);

		if (joint == null) {
			logger.error("could not find joint '{}' on transform {}", jointID, this );
			return false;
		}

		// Backup parameter -- used for fallback
		float oldValue = joint.getParameter();
		// Backed up before the tentative change so a collision can restore both.
		oldEffects.setCoordSys( effects );

		// Tenative solution
		joint.setParameter(parameter);
		computeJointEffects(effects);

		// Recomputes transform from the new effects before the collision test.
		computeCoordinates(transform, visualSlave);

		//test if the new transform is acceptable
		boolean succes = testForPenetration();

		// If penetration - then set the old value.
		if(!succes) {
			joint.setParameter(oldValue);
			effects.setCoordSys(oldEffects);

			logger.trace(DebugController.MARK, "failed");
			return false;
		}

		// Sensors fire only after an accepted pose.
		owner.getMotionManager().triggerSensors();

		// Passing the joint limits the visual update to the part of the pose that joint changes.
		updateVisually(joint);

		logger.trace(DebugController.MARK, "succes");
		return true;
	}

	/**
	 * Computes the geometric and visual coordinates from offset or
	 * master/slave connection and the joint effects.
	 */
	protected void computeCoordinates(CoordSys geocomp, CoordSys vizcomp) {
		// Connected case: vizcomp = effects*slave and geocomp = master*vizcomp. Otherwise geocomp
		// = offset*effects and vizcomp is left untouched.
		CoordSys jointeffects = getJointEffects();

		if(isMSConnection) {

			vizcomp.xform(jointeffects, slave); // possible concatanateSelf()
			geocomp.xform(master, vizcomp);

			logger.trace(DebugController.MARK, "slave : {}", slave);
			logger.trace(DebugController.MARK, "visualSlave : {}", vizcomp);
		}
		else {
			geocomp.xform(offset, jointeffects);
		}
	}


	/**
	 * Tests the current transform for collisions.
	 * @return true if this component does not collide
	 */
	private boolean testForPenetration() {

		logger.trace(DebugController.MARK, "testForPenetration: invoked");

		logger.trace(DebugController.MARK, "transform : {}", transform);

		// Same logic value as RootTransformChecked.place and connect.
		int logic =  28;

		logger.trace(DebugController.MARK, "testForPenetration: performing collision detection on {}", getMMCompID());
		boolean succes = owner.getMotionManager().placeComponent(getMMCompID(), transform, logic, true);

		if(!succes) {
			String comp1 = owner.getMotionManager().getConflictCompAID();
			String comp2 = owner.getMotionManager().getConflictCompBID();
			logger.trace(DebugController.MARK, "penetration between {} and {}", comp1, comp2);
			// Only owners that are a ComponentMove flash the conflicting components.
			if(owner instanceof ComponentMove)
			{
				ComponentMove comp = (ComponentMove)owner;
				comp.flash(comp1, comp2);
			}
			return false;
		}

		logger.trace(DebugController.MARK, "testForPenetration: non-penetrating");
		return true;
	}


	/**
	 * Sets the pose of this transform's visual handle; a joint only
	 * updates the part of the pose it affects.
	 */
	private boolean updateVisually(Joint joint) {

		if (handle == null||handle.getNode()==null)
		{
			logger.error("updateVisually: Could not find visual handle {} on transform {}", hid, this);
			return false;
		}

		CoordSys visualCoordinates;

		// The visual uses the geometric transform, not visualSlave.
		visualCoordinates = transform;

		if(joint==null) {
			logger.trace(DebugController.MARK, "updating '{}' with value : {}", getHandle(), visualCoordinates );

			((TransformNode) getHandle().getNode()).setCoordinates( visualCoordinates );
		}
		else if (joint.getType()==Joint.JOINT_LINE)
		{
			logger.trace(DebugController.MARK, "updating '{}' with value : {}", getHandle(), visualCoordinates.getPosition() );

			((TransformNode) getHandle().getNode()).setTranslation(visualCoordinates.getPosition());
		}
		else if (joint.getType()==Joint.JOINT_ROTATION)
		{
			logger.trace(DebugController.MARK, "updating '{}' with value : {}", getHandle(), visualCoordinates.getRotation() );


			((TransformNode) getHandle().getNode()).setRotation(visualCoordinates.getRotation());
			((TransformNode) getHandle().getNode()).setTranslation(visualCoordinates.getPosition());
		}

		return true;
	}


	public CoordSys getVisualCoordinates() {
		// Returns the live internal object, which later joint changes overwrite.
		return this.transform;
	}


	/*-* Joint traversal and effects *-*/

	/**
	 * Computes total effect from joints.
	 * NOTE: order matters.
	 */
	private void computeJointEffects(CoordSys effects) {
		// Resets, then multiplies in list order. For example, joints [rotation, line] give effects
		// = R*T.
		effects.reset();

		for(Joint j:joints) {
			CoordSys effect = j.getEffect();
			effects.xform(effect);
		}
	}

	/**
	 * 
	 * @return total CoordSys from joints
	 */
	public CoordSys getJointEffects() {
		// Returns the live internal object.
		return this.effects;
	}

	/**
	 * Sets up master/slave connection data.
	 *
	 * NOTE: This method is not supposed to be used by subclasses!
	 *
	 * @param master the master component that is fixed
	 * @param slave the component that changes
	 */
	protected final void setMSConnection(CoordSys master, CoordSys slave) {
		
		logger.trace(DebugController.MARK, "setMSConnection: is invoked");
		
		this.isMSConnection = true;
		// The references are stored, not copied, so later changes by the caller affect
		// computeCoordinates.
		this.master = master;
		this.slave = slave;
		

		logger.trace(DebugController.MARK, "setMSConnection: succesfully ended");
	}

	/**
	 * Clears this Transform of master/slave connection data.
	 * This method is used from disconnect().
	 *
	 * NOTE: This method is not supposed to be used by subclasses!
	 */
	protected final void clearMSConnection() {

		// Besides dropping the connection, every joint parameter returns to 0 and effects is
		// reset.
		isMSConnection = false;
		master = null;
		slave = null;

		// Reset joint inputz
		for(Joint j:joints) j.setParameter(0);

		// Reset joint effect outputz
		effects.reset();

	}

	/*-* Accessor methods and misc *-*/

	public String getID() { return id; }

	public String toString() {
		return this.getID()+" on component "+owner.getID() +": coord="+this.transform + ", effect=" +effects;
	}

	/*-* Utility methods *-*/

	/**
	 * @return id of Transform is "root"
	 */
	public boolean isRoot() {
		// A transform is the root only by its id.
		if ("root".equals(getID())) return true;
		return false;
	}

	/*-* Factory methods *-*/
	
	public static final Transform newTransform( GeoHolder com, TransformData data,
																										 CoordSys offset ) {
		return new Transform(com, data, offset);
	}
	
	/**
	 * Returns null when the owner has no motion manager, so callers must check.
	 */
	public static final RootTransform newRootTransform( GeoHolder com, TransformData data,
	 																									CoordSys offset ) {
		if(com.getMotionManager() == null) {
			logger.error("geometry disabled; not supported");
			return null;
		}
		
		return new RootTransformChecked(com, data, offset);
	}

	public static final RootTransform newRootTransform( GeoHolder com ) {
		if(com.getMotionManager() == null) {
			logger.error("geometry disabled; not supported");
			return null;
		}
		
		return new RootTransformChecked(com);
	}
	
}
