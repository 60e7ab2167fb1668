/*
 * Acts as the world's system component: it has no geometry, master, plugger or motion ID. It
 * forwards motion manager, visual, reset and structure-listener requests to World and data-manager
 * and visual-controller requests to Manager. Its state comes from the given data or a default
 * state set built into a StateVectorForSystem, and finishing it can be postponed until
 * postponement is lifted. After cleanUp the manager, world and state are null, so methods
 * forwarding to them throw NullPointerException.
 */
package com.milaren.core;

import com.milaren.core.api.StateHolder;
import com.milaren.core.connection.plug.Plugger;
import com.milaren.core.event.StructureListener;
import com.milaren.core.geometry.GeoComponent;
import com.milaren.core.proto.GenericComponentData;
import com.milaren.core.proto.StateSetData;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVector;
import com.milaren.motion.MotionManager;
import com.milaren.util.debug.DebugController;
import com.milaren.visual.VisualController;
import com.milaren.visual.component.VisualSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * System component belonging to the world object.
 *
 */
public class SystemComponent extends GenericComponent
{
	private static final	Logger	logger	= LoggerFactory.getLogger(SystemComponent.class);
	private StateVectorForSystem mystate = null;
	private Manager	manager;
	private World		world;

	SystemComponent(Manager m, World w, GenericComponentData data)
	{
		super(data, -1, "system");
		this.manager = m;
		this.world = w;

		// State is built before the status becomes initialized.
		reinit(data);
		this.setStatus(STATUS_INIT_INITIALIZED);
	}

	public void cleanUp()
	{
		logger.trace(DebugController.MARK, "cleanUp");

		this.manager = null;
		this.world = null;
		this.mystate.cleanUp();
		this.mystate = null;
	}

	/**
	 * Each call builds a fresh state vector and replaces the current one.
	 */
	public void reinit(GenericComponentData data)
	{
		// intialize state
		StateSetData	statedata;
		if (data.hasState())
		{
			statedata = data.getStateData();
		}
		else
		{
			// no state data given, use a default state
			statedata = new StateSetData("SYSTEMCOMPONENT_DEFAULT_STATE");
		}
		this.initStateVector(statedata);
	}
	
	public boolean hasGeometry() {
		return false;
	}

	private void initStateVector(StateSetData statedata)
	{
		logger.debug(DebugController.SUBIN, "initStateVector");
		this.mystate = new StateVectorForSystem(this, statedata);
		this.mystate.initialize();

		logger.debug(DebugController.SUBOUT, "initStateVector");
	}
	
	private boolean	postponeFinish	= false;
	public boolean postponeFinish()
	{
		return this.postponeFinish;
	}
	/**
	 * Setting the current value does nothing; switching from true to false runs the deferred
	 * finishState at once, while switching to true only records the flag.
	 */
	public void postponeFinish(boolean flag)
	{
		if(this.postponeFinish == flag) return;
			
		this.postponeFinish = flag;
		
		if(!flag)
		{
			this.finishState();
		}
	}
	
	@Override
	public final boolean finishState()
	{
		// While postponed it reports success without touching status or state.
		if (postponeFinish())
		{
			logger.info(DebugController.KEYOUT, "postponed by world");
			return true;
		}
		// Status moves to READY after finishing whatever the finish result is; only the return
		// value carries failure.
		this.setStatus(STATUS_FINISHING);
		boolean	flag	= this.mystate.finish();
		this.setStatus(STATUS_READY);
		return flag;
	}

	@Override
	public int checkState()
	{
		// Zero means ok; with no state vector, as after cleanUp, the check reports zero.
		int flag = 0;
		if (this.mystate != null)
		{
			flag = this.mystate.checkStatus();
		}

		if (flag != 0)
		{
			logger.warn("non-ok status on System-state : {}", StateConstants.cfgStatus(flag));
		}
		return flag;
	}

	@Override
	public boolean isResetting()
	{
		return this.world.isResetting();
	}

	@Override
	public final Datamgr getDatamgr()
	{
		return this.manager.getDatamgr();
	}

	@Override
	public final StateHolder.StateHolderType getHolderType()
	{
		return StateHolder.StateHolderType.System;
	}

	@Override
	public StateVector getStateVector()
	{
		return this.mystate;
	}

	@Override
	public World getWorld()
	{
		return this.world;
	}

	VisualController getVisualController()
	{
		return this.manager.getVisualController();
	}

	@Override
	public final boolean isTypeOfActor(String toastr)
	{
		// Matches "system" in any letter case, such as "SYSTEM".
		if (toastr.equalsIgnoreCase("system"))
			return true;
		return false;
	}

	@Override
	public String getFullTypeOfActor()
	{
		return "system:system";
	}

	@Override
	public final String getName()
	{
		return "System";
	}

	@Override
	public Plugger getPlugger()
	{
		// no plugger
		return null;
	}

	@Override
	public boolean visualGeometryChange(String MMCompID, int zoneindex)
	{
		// Reports true without doing anything.
		logger.trace(DebugController.MARK, "not implemented for SystemComponent");
		return true;
	}

	@Override
	public MotionManager getMotionManager()
	{
		return this.world.getMotionManager();
	}

	@Override
	public VisualSource getVisual()
	{
		return this.world.getVisual();
	}
	
	@Override
	public final void addStructureListener(StructureListener listener)
	{
		// forward to the world
		this.getWorld().addStructureListener(listener);
	}

	@Override
	public void removeStructureListener(StructureListener listener)
	{
		this.getWorld().removeStructureListener(listener);
	}

	@Override
	public GeoComponent getGeoComponent()
	{
		// there is no geometry..
		return null;
	}

	@Override
	public String getMotionID(String subid)
	{
		// there is only one..
		return this.getMotionID();
	}

	@Override
	public String getMotionID()
	{
		return null;
	}

	@Override
	public final boolean hasMaster()
	{
		return false;
	}
	
	@Override
	public final GenericComponent getMaster()
	{
		return null;
	}
}
