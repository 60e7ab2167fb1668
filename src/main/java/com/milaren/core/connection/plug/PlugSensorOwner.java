/*
 * Reacts to motion-manager proximity events for one plug's sensor by deciding whether two
 * components should be connected or disconnected through their plugs. Each event first resolves
 * both sensor ids into plugs, owning components and controlling role variables, then picks a
 * master and slave side (findInvolvedParties, checkInvolvedParties, findAndCheckMaster). The
 * results go into instance fields that connect, checkConnection and disconnect read afterwards, so
 * those fields describe only the most recent event and must be refreshed before use. Connecting
 * goes through the master variable's setComponent, and disconnecting goes through the
 * ConnectionImpl between the two components. Construction registers and enables the sensor.
 */
package com.milaren.core.connection.plug;

import com.milaren.core.ComponentState;
import com.milaren.core.RoleVarLegalChecker;
import com.milaren.core.connection.ConnectionImpl;
import com.milaren.core.state.RoleVar;
import com.milaren.core.state.StateConstants;
import com.milaren.motion.MotionManager;
import com.milaren.motion.datatypes.MotionSensorOwner;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sensor owner for a single plug of a 'physical' component.
 * Registers itself at the MotionManager on creation.
 */
public class PlugSensorOwner implements MotionSensorOwner {
	private static final Logger logger = LoggerFactory.getLogger(PlugSensorOwner.class.getName());
	private final Plug myPlug;
	private final MotionManager motionman;
	private final String id;
	/**
	 * Compile-time switches read by the event handlers: with SENSORMOVE_CONNECT_ENABLED false,
	 * onSensorMove can only disconnect and never connects.
	 */
	private static final boolean SNAP_ENABLED = true;
	private static final boolean SENSOR_CONNECT_ENABLED = true;
	private static final boolean SENSOR_DISCONNECT_ENABLED = true;
	private static final boolean SENSORMOVE_CONNECT_ENABLED = false;
	
	/**
	 * Per-event parties, overwritten by findInvolvedParties. If it returns false partway through,
	 * some of these can still hold values from an earlier event, so they are only meaningful after
	 * it has returned true.
	 */
	private String affectedComID = null;
	private String passiveComID = null;
	private Plug affectedPlug = null;
	private Plug passivePlug = null;
	private ComponentState affectedCom = null;
	private ComponentState passiveCom = null;
	private RoleVar affectedVar = null;
	private RoleVar passiveVar = null;
	private boolean onevar = false;
	private boolean masterIsAffected = false;
	
	//determined from the variables
	private RoleVar masterVar = null;
	/**
	 * Chosen by findAndCheckMaster: the master side's variable receives the slave component,
	 * together with both plugs, in connect.
	 */
	private ComponentState slaveCom = null;
	private ComponentState masterCom = null;
	private Plug masterPlug = null;
	private Plug slavePlug = null;

	/**
	 * Set only around the setComponent call in connect, so a nested connect attempt on this owner
	 * while that call runs is refused.
	 */
	private boolean connecting = false;
	/**
	 * When true, disconnect refuses movement-triggered disconnects and acts only once the sensors
	 * have left range.
	 */
	private boolean disconnectOnSensorOutOnly = false;

	
	/**
	 * The sensor id is prefixed with the owner's id, e.g. owner "lamp" and sensor "p1" give
	 * "lamp_p1", which is also what toString returns.
	 */
	PlugSensorOwner(Plug plug, MotionManager mymotionman, String sensorID) {
		myPlug = plug;
		motionman = mymotionman;
		id = plug.getOwner().getID()+"_"+sensorID;
		init();
	}
	
	/**
	 * Attaches the sensor to the motion object of the plug's geometry unit, and enables it only
	 * after the owner is registered, so that events arriving after enabling can find this owner.
	 */
	private void init() {
		String plugGeoUnitId = myPlug.getOwner().getGeoComponent().getMotionID(myPlug.getGeoUnitID());
		motionman.setSensorOwner(id, this, plugGeoUnitId);
		motionman.enableSensor(id);
	}
	
	public Plug getPlug() {
		return myPlug;
	}
	
	/**
	 * Any exception while looking up or casting either sensor owner (for example a removed sensor,
	 * or an owner of another type) rejects the event.
	 */
	private boolean findInvolvedParties(String affectedSensorID, String passiveSensorID) {
		try {
			affectedPlug = ((PlugSensorOwner)motionman.getSensorOwner(affectedSensorID)).getPlug();
			passivePlug = ((PlugSensorOwner)motionman.getSensorOwner(passiveSensorID)).getPlug();
			} 
		catch(Exception e) {
			logger.warn("one of the sensors was deleted"); 
			return false; 
			}
		// A mismatch is only logged; processing continues with the plugs as resolved.
		if (passivePlug != myPlug) logger.error("events are expected only to be sent to the passiveplug : {}", myPlug);
		if (!affectedPlug.isPotential(passivePlug)) {
			logger.debug(DebugController.NOTE, "the plugs are not compatible : {} and {}", affectedPlug, passivePlug);
			return false;
			}
		// The attached component ids are used only in log messages.
		affectedComID = motionman.getAttachedComponent(affectedSensorID);
		passiveComID = motionman.getAttachedComponent(passiveSensorID);
		affectedCom = (ComponentState)affectedPlug.getOwner();
		passiveCom = (ComponentState)passivePlug.getOwner();
		affectedVar = affectedPlug.getControllingVariable();
		passiveVar = passivePlug.getControllingVariable();
		return checkInvolvedParties();
		}
			
	/**
	 * Rejects the event when either component is being deleted, when neither plug has a
	 * controlling variable, or when either variable is already in the middle of a set.
	 */
	private boolean checkInvolvedParties() {
		if (affectedCom.isDeleting() || passiveCom.isDeleting()) {
			logger.trace(DebugController.MARK, "one of the components is deleting (aff/pas) : {}/{}", affectedCom.isDeleting(), passiveCom.isDeleting());
			return false;
			}
		if (passiveVar == null && affectedVar == null) {
			logger.error("no controlling variables. Unexpected : {} and {}", affectedPlug, passivePlug);
			return false;
			}
		if (passiveVar != null) if (passiveVar.isSetting()) {
			logger.trace(DebugController.MARK, "the passive var is already setting : {}", passiveVar);
			return false;
			}
		if (affectedVar != null) if (affectedVar.isSetting()) {
			logger.trace(DebugController.MARK, "the affected var is already setting : {}", affectedVar);
			return false;
			}
		return findAndCheckMaster();
		}
		
	/**
	 * One variable: the side that has it is master, and that variable must be SUBCOMPONENT, PARTOF
	 * or SUBSYSTEM. The gender check there also requires a variable, so it can only confirm that
	 * side. Two variables of different types: the side holding PARENT becomes the slave. Two
	 * variables of the same type must be LINK or ASSOCIATION, and the non-slave or root-sharing
	 * rules pick the side. After that, a female plug overrides the choice. Example: affected
	 * PARENT and passive SUBCOMPONENT give passive as master, unless the affected plug is female.
	 */
	private boolean findAndCheckMaster() {
		if (passiveVar == null || affectedVar == null) { //one var situation
			onevar = true;
			if (affectedVar == null) {
				masterIsAffected = false;
				logger.trace(DebugController.MARK, "affectedVar was null, other was : "+passiveVar);
				}
			else if (passiveVar == null) {
				masterIsAffected = true;
				logger.trace(DebugController.MARK, "passiveVar was null, other was : "+affectedVar);
				}

			if (affectedPlug.isFemale() && affectedVar != null) {
				logger.trace(DebugController.TEST, "Affected plug is female, making affected plug master");
				masterIsAffected = true;
			} else if (passivePlug.isFemale() && passiveVar != null) {
				logger.trace(DebugController.TEST, "Passive plug is female, making passive plug master");
				masterIsAffected = false;
			} else {
				logger.trace(DebugController.TEST, "Affected plug is {}", affectedPlug.getGender());
				logger.trace(DebugController.TEST, "Passive plug is {}", passivePlug.getGender());
			}
			
			if (masterIsAffected) {
				masterVar = affectedVar;
				masterPlug = affectedPlug;
				masterCom = affectedCom;
				slaveCom = passiveCom;
				slavePlug = passivePlug;
				}
			else {
				masterVar = passiveVar;
				masterPlug = passivePlug;
				masterCom = passiveCom;
				slaveCom = affectedCom;
				slavePlug = affectedPlug;
				}
			if (masterVar.getVarType() != StateConstants.VarType.SUBCOMPONENT && masterVar.getVarType() != StateConstants.VarType.PARTOF && masterVar.getVarType() != StateConstants.VarType.SUBSYSTEM) {
				logger.error("one variable - expected to be either SUB or PARTOF : {}", masterVar);
				return false;
				}
			}
		else { //two variable situation
			onevar = false;
			if (affectedVar.getVarType() != passiveVar.getVarType()) {
				if (affectedVar.getVarType() == StateConstants.VarType.PARENT) masterIsAffected = false;
				else if (passiveVar.getVarType() == StateConstants.VarType.PARENT) masterIsAffected = true;
				else {
					logger.error("two assymmetric variables. One MUST be a parent : {} and {}", affectedVar, passiveVar);
					return false;
					}
				}
			else {
				if (affectedVar.getVarType() != StateConstants.VarType.LINK && affectedVar.getVarType() != StateConstants.VarType.ASSOCIATION) {
					logger.error("two symmetric variables - expected them to be Link- or association variables : {} and {}", affectedVar, passiveVar);
					return false;
					}
				else {
					if (!affectedCom.isSlave()) masterIsAffected = false;
					else if (!passiveCom.isSlave()) {
						logger.trace(DebugController.TEST, "trying to connect the MOVER : {}", affectedCom);
						boolean rootsExist = true;
						// A missing root on either side makes the shared-root test fail, so the
						// affected side becomes master.
						if (affectedCom.getRoot() == null) {
							rootsExist = false;
							logger.error("Root was null for {}", affectedCom);
							}
						if (passiveCom.getRoot() == null) {
							rootsExist = false;
							logger.error("Root was null for {}", passiveCom);
							}
						// When the moving component already shares a root with the passive one,
						// the passive side becomes master; otherwise the affected side does.
						if (rootsExist && affectedCom.getRoot() == passiveCom.getRoot()) masterIsAffected = false;
						else masterIsAffected = true;
						}
					else {
						logger.trace(DebugController.TEST, "both components are slaves. Trying to connect non-visual if not snapping : {} and {}", affectedCom, passiveCom);
						masterIsAffected = false;
						}
					}
				}
		
			// In the two-variable case the female rule runs last and overrides every choice made
			// above.
			if (affectedPlug.isFemale()) {
				logger.trace(DebugController.TEST, "Affected plug is female, making affected plug master");
				masterIsAffected = true;
			} else if (passivePlug.isFemale()) {
				logger.trace(DebugController.TEST, "Passive plug is female, making passive plug master");
				masterIsAffected = false;
			} else {
				logger.trace(DebugController.TEST, "Affected plug is {}", affectedPlug.getGender());
				logger.trace(DebugController.TEST, "Passive plug is {}", passivePlug.getGender());
			}
			
			if (masterIsAffected) {
				masterVar = affectedVar;
				masterPlug = affectedPlug;
				masterCom = affectedCom;
				slaveCom = passiveCom;
				slavePlug = passivePlug;
				}
			else {
				masterVar = passiveVar;
				masterPlug = passivePlug;
				masterCom = passiveCom;
				slaveCom = affectedCom;
				slavePlug = affectedPlug;
				}
			}
		writeOthers();
		return true;
		}
	
	private void writeOthers() {
		logger.trace(DebugController.MARK, "affected Component : {}", affectedCom);
		logger.trace(DebugController.MARK, "passive Component  : {}", passiveCom);
		logger.trace(DebugController.MARK, "affected plug : {}", affectedPlug);
		logger.trace(DebugController.MARK, "passive plug  : {}", passivePlug);
		logger.trace(DebugController.MARK, "this plug : {}", myPlug);
		logger.trace(DebugController.MARK, "affected var : {}", affectedVar);
		logger.trace(DebugController.MARK, "passive var  : {}", passiveVar);
		if (masterVar != null) {
			logger.trace(DebugController.MARK, "master var : {}", masterVar);
			}
		}
	
	/**
	 * Expects findInvolvedParties to have succeeded for the current event. The checks run before
	 * the flag is raised, so a rejected check leaves the flag untouched.
	 */
	private boolean connect(boolean exact) {		
		if (connecting) {
			logger.warn("already connecting : {}", myPlug);
			return false;
			}
		if (!checkConnection(exact)) return false;
		
		connecting = true;
		logger.debug(DebugController.SUBIN, "Trying to connect {} to {}", affectedComID, passiveComID);
		
		if (onevar) {
			logger.trace(DebugController.MARK, ": {}", masterVar);
			if (exact) logger.debug(DebugController.NOTE, "The normal one variable situation (exact): {}", masterVar);
			else if (SNAP_ENABLED) logger.debug(DebugController.NOTE, "The normal one variable situation : {}", masterVar);
			else logger.trace(DebugController.TEST, "The normal one variable situation : {}", masterVar);
			}
		else { //two variables
			if (exact) logger.debug(DebugController.NOTE, "The normal two variable situation (exact): {}", masterVar);
			else if (SNAP_ENABLED) logger.debug(DebugController.NOTE, "The normal two variable situation : {}", masterVar);
			else logger.trace(DebugController.TEST, "The normal two variable situation : {}", masterVar);
			}

		// The actual connection is made here; the master variable takes the slave component, and
		// the result of this call is what connect returns.
		boolean ok = masterVar.setComponent(slaveCom, masterPlug, slavePlug);
		if (ok) logger.trace(DebugController.MARK, "connect: {} was connected to {}", affectedComID, passiveComID);
		else logger.warn("connect: {} could not be connected to {}", affectedComID, passiveComID);
		connecting = false;
		logger.debug(DebugController.SUBOUT, "connect : {}", ok);
		return ok;			
		}
	
	/**
	 * Rejects the event when the components are already connected or when either plug is occupied.
	 * For a snap (non-exact) event where the affected variable is geo-free, it accepts at once and
	 * skips both the slave test and the legal-value test. Otherwise a snap between two slave
	 * components is refused. Finally, the master's component and variable must accept the slave's
	 * component and variable according to RoleVarLegalChecker.
	 */
	private boolean checkConnection(boolean exact) {
		if (affectedCom.getConnection(passiveCom) != null) {
			logger.debug(DebugController.NOTE, "The two components are already connected. {} and {}", affectedCom, passiveCom);
			return false;
			}
		if (affectedPlug.isOccupied() || passivePlug.isOccupied()) {
			if (affectedPlug.getMate() == passivePlug) logger.trace(DebugController.MARK, "checkConnection: These plugs are already connected {} and {}", affectedComID, passiveComID);
			else {
				logger.trace(DebugController.MARK, "checkConnection: Something else is already connected to affected {} : {}", affectedComID, affectedPlug.getMate());
				logger.trace(DebugController.MARK, "checkConnection: Something else is already connected to passive {} : {}", passiveComID, passivePlug.getMate());
				}
			return false;
			}
		else { //both plugs are free
			if (!exact) {
				if (affectedVar != null && affectedVar.isGeoFree()) return true;
				else logger.trace(DebugController.MARK, "Sensed a potential snapping connection from {} to {}", affectedCom, passiveCom);
				}
			else logger.trace(DebugController.MARK, "Sensed a potential connection from {} to {}", affectedCom, passiveCom);
			
			if (!exact) {
				if (masterCom.isSlave() && slaveCom.isSlave()) { //we can't snap none-visual connections
					logger.trace(DebugController.TEST, "cannot snap a non-visual connection");
					return false;
					}
				}
			RoleVarLegalChecker checker = new RoleVarLegalChecker(masterCom, masterPlug.getControllingVariable());
			if (!checker.fits(slaveCom, slavePlug.getControllingVariable())) {
				logger.debug(DebugController.NOTE, "Legalvalues does not fit - skipping");
				return false;
				}
			else return true;
			}
		}
	
	/**
	 * Disconnects only when the components share a connection. A connection with fixed mobility is
	 * disconnected on either movement or out-of-range events; any other connection is disconnected
	 * only when onSensorOut is true. The result of con.disconnect() is returned, and false in
	 * every other case.
	 */
	private boolean disconnect(boolean onSensorOut) {
		if (affectedPlug.getMate() != passivePlug) {}
		if (onSensorOut) logger.debug(DebugController.NOTE, "two plugged plugs have gotten out of range : {} and {}", affectedPlug, passivePlug);
		else logger.debug(DebugController.NOTE, "noticed movement between two plugged plugs : {} and {}", affectedPlug, passivePlug);
		
		if (connecting) logger.error("disconnect - in the process of connecting the same components");

		// Movement-triggered calls pass false here, so setting the flag limits disconnects to
		// out-of-range events.
		if (!onSensorOut && disconnectOnSensorOutOnly) {
			logger.warn("Identified a viable disconnection, but sensors still in range so not disconnecting");
			return false;
			}
		
		else {
			ConnectionImpl con = (ConnectionImpl)affectedCom.getConnection(passiveCom);
			boolean connectionExist = (con != null);
			if (!connectionExist) return false;
			else {
				if (con.isMobilityFixed()) {
					if (!SENSOR_DISCONNECT_ENABLED) logger.warn("Moved components out, but disconnecting is not allowed : {} and {}", affectedCom, passiveCom);
					else return con.disconnect();
					}
				else if (onSensorOut) {
					if (!SENSOR_DISCONNECT_ENABLED) logger.warn("A connection between two fixed components out out : {} and {}", affectedCom, passiveCom);
					else return con.disconnect();
					}
				}
			}
		return false;
		}
	
	/**
	onSensorIn, onSensorMove and onSensorOut are called whenever the physical components are close - not (necessarily) when they are close enough to actually connect.  */ 
	@Override
	public void onSensorIn(String affectedSensorID, String passiveSensorID, float dist, boolean exact) {
		// The occupied check comes before findInvolvedParties, so an occupied plug rejects the
		// event without overwriting the per-event fields.
		logger.trace(DebugController.MARK, "onSensorIn: {} came close to {}", affectedSensorID, passiveSensorID);
		if (myPlug.isOccupied()) {
			logger.trace(DebugController.MARK, "myPlug is already occupied : {}", myPlug);
			return;
			}
		if (!findInvolvedParties(affectedSensorID, passiveSensorID)) {
			logger.warn("rejected while finding involved parties : {}", this);
			return;
			}			

		// Only the affected plug is checked here; checkConnection checks both plugs again before
		// anything is connected.
		if (affectedPlug.isOccupied() ) {
			logger.debug("Affected plug is already occupied : {}", affectedPlug);
			return;
			}
		
		logger.debug(DebugController.NOTE, "possible connection between {} and {}", affectedSensorID, passiveSensorID);
		
		// Exact events are gated by SENSOR_CONNECT_ENABLED and snap events by SNAP_ENABLED; either
		// kind then goes through connect.
		if (!exact) {
			if (!SNAP_ENABLED) {
				logger.trace(DebugController.MARK, "snapping is disabled in snapping situation");
				return;
				}
			}
		else { //exact
			if (!SENSOR_CONNECT_ENABLED) {
				logger.debug(DebugController.NOTE, "Exact connections are disabled");
				return;
				}
			}

		boolean connected = connect(exact);
		if (connected) logger.debug(DebugController.NOTE, "made a connection between {} and {}", affectedCom, passiveCom);
		else logger.debug(DebugController.NOTE, "did not make a connection between {} and {}", affectedCom, passiveCom);
		}
	
	/**
	 * An occupied plug with a non-exact event is treated as the plugs moving apart and may
	 * disconnect. Every other case would connect only if SENSORMOVE_CONNECT_ENABLED were true;
	 * with it false, the event just logs a warning.
	 */
	@Override
	public void onSensorMove(String affectedSensorID, String passiveSensorID, float dist, boolean exact) {
		logger.trace(DebugController.MARK, "onSensorMove: Event caught on {} with {}", affectedSensorID, passiveSensorID);
		boolean flag = true;
		if (!findInvolvedParties(affectedSensorID, passiveSensorID)) {
			logger.trace(DebugController.TEST, "rejected while finding involved parties : {}", this);
			return;
			}			

		if (myPlug.isOccupied() && !exact) {
			flag = disconnect(false);
			if (flag) logger.debug(DebugController.NOTE, "disconnected {} and {}", affectedCom, passiveCom);
			}
		else {
			logger.trace(DebugController.MARK, "potential pluging : {}", this);
			if (SENSORMOVE_CONNECT_ENABLED) {
				flag = connect(exact);
				if (flag) logger.debug(DebugController.NOTE, "connected plug {}", myPlug);
				}
			else logger.warn("potential pluging detected, but 'move'-connecting has been disabled : "+this);
			}
		}
	
	@Override
	public void onSensorOut(String affectedSensorID, String passiveSensorID, float dist, boolean exact) {
		logger.trace(DebugController.MARK, "onSensorOut: Event caught on {} with {}", affectedSensorID, passiveSensorID);
		if (!myPlug.isOccupied()) logger.trace(DebugController.MARK, "not occupied : {}", myPlug);
		if (!findInvolvedParties(affectedSensorID, passiveSensorID)) {
			logger.warn("rejected while finding involved parties : {}", this);
			return;
			}			
				
		// Uses the affected variable if present, otherwise the passive one, which cannot be null
		// here because checkInvolvedParties rejects the case where both are missing. Disconnects
		// only when that variable actually holds the other component.
		if (affectedVar == null ? (passiveVar.isNone() || passiveVar.getComponentValue() != affectedCom) : (affectedVar.isNone() || affectedVar.getComponentValue() != passiveCom)) logger.trace(DebugController.MARK, "The involved components where not connected {} and {}", affectedCom, passiveCom);
		else {
			boolean flag = disconnect(true);
			if (flag) logger.debug(DebugController.NOTE,"disconnected {} and {}", affectedCom, passiveCom);
			else logger.debug(DebugController.NOTE, "did not disconnect {} and {}", affectedCom, passiveCom);
			}
		}

	/**
	 * Returns the composite sensor id built in the constructor.
	 */
	@Override
	public String toString() {
		return id;
		}	
	}
