/*
 * Wraps the top-level world as a component built from WorldData. init() first builds and places
 * any geometry at the identity coordinate system, then builds the plugs and the state vector;
 * reinit() rebuilds only plugs and state. Motion manager, visual source, data manager, reset flag
 * and structure listeners are all taken from the owning World. Group membership goes through a
 * GroupHandler. cleanUp() releases state and geometry and drops the World reference, so methods
 * that delegate to it are meant for use before that.
 */
package com.milaren.core;

import com.milaren.core.api.Component;
import com.milaren.core.api.StateHolder;
import com.milaren.core.connection.plug.PlugData;
import com.milaren.core.connection.plug.Plugger;
import com.milaren.core.event.StructureListener;
import com.milaren.core.geometry.GeoComponent;
import com.milaren.core.proto.StateSetData;
import com.milaren.core.proto.WorldData;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVector;
import com.milaren.motion.MotionManager;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.CoordSys;
import com.milaren.visual.component.VisualSource;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>The component on the milaren world.</p>
 */
public class WorldComponent 
extends GenericComponent 
implements com.milaren.core.api.World
{
	private final static Logger logger = LoggerFactory.getLogger("com.milaren.core.WorldComponent");
	
	private World world;

	private StateVectorForWorld mystate = null;
	private Plugger plugger = null;
	
	private GeoComponent geoComponent;
	private final GroupHandler groupHandler;

	/**
	 * Create a world component, with all the data from a WorldData.
	 * @param world
	 * @param data
	 */
	WorldComponent(World world, WorldData data) {
		super(data, 0, "world");
		this.world = world;
		// The group handler is final and outlives cleanUp, unlike the state, plugger and geometry
		// fields, which cleanUp resets.
		groupHandler = new GroupHandler(this);
	}
	
	public void cleanUp() {
		logger.trace(DebugController.MARK, "cleanUp");
		
		if (mystate != null) {
			mystate.cleanUp();
		}
		// Cleared even when it was already null, so a second cleanUp call does nothing more.
		mystate = null;
		
		if (geoComponent != null) {
			geoComponent.cleanUp();
			geoComponent = null;
		}
		
		plugger = null;
		// After this, isResetting, getDatamgr, getMotionManager, getVisual and the listener
		// methods have no World to delegate to.
		world = null;
	}

	
	/**
	 * Initialize the geometry, then the state of the world.
	 */
	public void init() {
		// Geometry comes before state; reinit alone keeps whatever geoComponent already exists.
		initGeometry();
		reinit();
	}
	
	/**
	 * Reinitialize the state of the world.
	 * This will not run the geometry.
	 */
	public void reinit() {
		logger.debug(DebugController.SUBIN, "initWorldComponent");
		
		// Without state in the data, a fresh set named WORLD_DEFAULT_STATE is used, so reinit
		// always leaves a state vector in place.
		StateSetData stateSetData = 
				(getData().hasState() ? 
					getData().getStateData() : 
					new StateSetData("WORLD_DEFAULT_STATE")
				); 
		
		initState(stateSetData);
		
		logger.debug(DebugController.SUBOUT, "initWorldComponent");
	}
	
	/**
	 * Initialize geometry, if specified in the data.
	 */
	protected final void initGeometry() {
		
		if (hasGeometry() == false) {
			return;
		}
		
		// World geometry is built with collision turned off.
		boolean canCollide = false;
		geoComponent = new GeoComponent(this, getData().getGeometry(), canCollide);
		geoComponent.initGeometry();
		boolean placed = geoComponent.place(CoordSys.IDENTITY);
		
		// Sensors are triggered only when placement at the identity system succeeded.
		if (placed == true) {
			geoComponent.getMotionManager().triggerSensors();
		}
		
	}
	
	public boolean hasGeometry() {
		return getData().getGeometry() != null;
	}

	/**
	 * Initialize the plugs and the state.
	 * @param statedata
	 */
	private void initState(StateSetData statedata) {
		logger.debug(DebugController.SUBIN, "initState");
		
		logger.trace(DebugController.MARK, "creating Plugs");
		// Plugs are built before the state vector, and each call replaces the previous Plugger
		// with a new one over the world's visual source.
		initPlugs(statedata.getPlugs());
		
		mystate = new StateVectorForWorld(this, statedata);
		mystate.initialize();
		
		logger.debug(DebugController.SUBOUT, "initState");
	}

	@Override
	public Plugger getPlugger() {
		return plugger;
	}

	private void initPlugs(Collection<PlugData> plugDatums) {
		plugger = new Plugger(this, getVisual(), plugDatums);
	}

	/**
	 * Handle for events, where visual geometry has changed.
	 */
	@Override
	public boolean visualGeometryChange(String MMCompID, int zoneindex) {
		logger.warn("not implemented for WorldComponent");
		return true;
	}
	
	/**
	 * Call the state to finish things
	 * @return ok
	 */
	@Override
	public final boolean finishState() {
		logger.info(DebugController.KEYIN, "finishState");
		// Status is FINISHING only while the state finishes and is set to READY whatever the
		// result.
		setStatus(STATUS_FINISHING);
		
		boolean flag = true;
		if (mystate != null) {
			// With no state vector, flag stays true and finishState reports success.
			flag &= mystate.finish();
		} else {
			logger.debug(DebugController.NOTE, "no state on world");
		}
		
		logger.info(DebugController.KEYOUT, "finishState : {}", flag);
		
		setStatus(STATUS_READY);
		return flag;
	}
	
	/**
	 * check own state, the system component and the world group.
	 */
	@Override
	public int checkState() {
		logger.info(DebugController.KEYIN, "checkState");
		
		try {
			// Results are combined with bitwise OR, so any bit set by the world state, the system
			// component or the world group survives; for example 1 from the state and 2 from the
			// group give 3.
			int flag = 0;
			
			if (mystate != null) {
				flag = mystate.checkStatus();
			}
			if (flag != 0) {
				logger.warn("non-ok status on World state : {}", StateConstants.cfgStatus(flag));
			}
			
			// The system component is optional, while the world group is always queried.
			if (getWorld().getSystemComponent() != null) {
				flag |= getWorld().getSystemComponent().checkState();
			}
			flag |= getWorld().getWorldGroup().checkState();
			
			logger.info(DebugController.KEYOUT, "checkState : {}={}", flag, StateConstants.cfgStatus(flag));
			return flag;
		} catch (Exception ex) {
			logger.error("General failure catch - Unhandled exceptions encountered while checking the configuration status.", ex);
			logger.info(DebugController.KEYOUT, "UNSUCCESFULL");
			return StateConstants.CFG_STATUS_SYSTEMERROR;
		}
	}
	
	@Override
	public boolean isResetting() {
		return world.isResetting();
	}
	
	@Override
	public final Datamgr getDatamgr() {
		return world.getDatamgr();
	}
	
	@Override
	public final StateHolder.StateHolderType getHolderType() {
		return StateHolder.StateHolderType.World;
	}

	@Override
	public StateVector getStateVector() {
		return mystate;
	}

	@Override
	public World getWorld() {
		return world;
	}

	@Override
	public final boolean isTypeOfActor(String toastr) {
		// "all" must match exactly, but "world" ignores case: "All" gives false, "WORLD" gives
		// true.
		if (toastr.equals("all")) return true;
		if (toastr.equalsIgnoreCase("world")) return true; 
		return false;
	}
	@Override
	public String getFullTypeOfActor() {
		return "world:world";
	}
	@Override
	public final String getName() { return "World";	}


	@Override
	public GeoComponent getGeoComponent() {
		return geoComponent;
	}
	
	/**
	 * returns the motion ID for the given sub element.
	 * @param subid
	 * @return
	 */
	@Override
	public String getMotionID(String subid) {
		return geoComponent.getMotionID(subid);
	}
	@Override
	public String getMotionID() {
		// Without geometry the ID gets a fixed suffix, for example an ID of w1 gives "w1.No
		// Geometry".
		if (!hasGeometry()) {
			return getID()+".No Geometry";
		}

		return geoComponent.getMotionID();
	}
	/**
	 * Does this have a master above it.
	 * @return
	 */
	@Override
	public final boolean hasMaster() {
		// The world is the root of the component tree, so it never has a master.
		return false;
	}
	/**
	 * return the master component.
	 */
	@Override
	public final GenericComponent getMaster() {
		return null;
	}
	
	@Override
	public MotionManager getMotionManager() {
		return world.getMotionManager();
	}
	@Override
	public VisualSource getVisual() {
		return world.getVisual();
	}


	
	@Override
	public final void addStructureListener(StructureListener listener) {
			// Listeners are registered on the World itself, not on this component.
			getWorld().addStructureListener(listener);
	}
	@Override
	public void removeStructureListener(StructureListener listener) {
			getWorld().removeStructureListener(listener);
	}

	public void addComponent(Component comp) {
		// Membership calls all go straight to the group handler.
		groupHandler.add(comp);
	}

	public void removeComponent(Component comp) {
		groupHandler.remove(comp);
	}

	public boolean contains(Component comp) {
		return groupHandler.contains(comp);
	}
}
