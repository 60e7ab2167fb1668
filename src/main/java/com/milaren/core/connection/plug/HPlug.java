package com.milaren.core.connection.plug;

import com.milaren.core.GenericComponent;
import com.milaren.util.geometry.VBCoordSys;
import com.milaren.visual.VisualHandle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The hybrid plug on a component. It is represented as two physical plugs internally
 * so severe cautions must be taken so that generic algorithm still works.
 * The topology between two components is given by the actual utilization of the two
 * plugs. 
 */
public class HPlug extends Plug {
    private final static Logger logger = LoggerFactory.getLogger(HPlug.class.getPackage().getName()+".HPlug");

    private static final String POSTFIX_MALE = "MaleHerm";
    private static final String POSTFIX_FEMALE = "FemaleHerm";
    private final MPlug slave;
    private final FPlug master;

    HPlug(PlugData pd, GenericComponent owner, VisualHandle handle, VBCoordSys coords) {
	super(pd.getID(),pd,owner,handle,coords);
	slave = new MPlug(pd.getID() + POSTFIX_MALE, pd,owner,handle,coords);
	master = new FPlug(pd.getID() + POSTFIX_FEMALE, pd,owner,handle,coords);
    }
    public final Gender getGender() { return Gender.BOTH; }
    public boolean isOccupied() {
	/* The own flag is set by plugin(Plug); the states of the two internal
	 * plugs are taken into account as well.
	 */
	return occupied || master.isOccupied() || slave.isOccupied();    
    }
    
    public VBCoordSys getCoordinates() {
	if(master.isOccupied()){
	    return master.getCoordinates();
	} else if(slave.isOccupied()){
	    return slave.getCoordinates();
	} else {
	    return super.getCoordinates();
	}
    }
    public void plugin(Plug mate) {
	if(mate instanceof HPlug) {
	    plugin((HPlug)mate);
	    return;
	}
	// a male or female mate is held by the internal plug of the other gender
	(mate.isMale() ? master : slave).plugin(mate);
	super.pluginAdm(mate);
	mate.pluginAdm(this);
    }
    private void plugin(HPlug mate) {
	super.pluginAdm(mate);
	mate.pluginAdm(this);
	master.plugin(mate.slave);
    }
    @Override public void unplug() {
	if(!isMaster()) {
	    if(slave.isOccupied() && !(getMate() instanceof HPlug)) {
		slave.unplug();
		getMate().unplugAdm();
		super.unplugAdm();
		return;
	    }
	    logger.error("unplug called on slave : {}",this);
	    return;
	}
	master.unplug();
	getMate().unplugAdm();
	super.unplugAdm();
    }
    private boolean isMaster(){ return master.isOccupied(); } 
}
