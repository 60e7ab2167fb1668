package com.milaren.core.connection.plug;

import com.milaren.core.GenericComponent;
import com.milaren.util.geometry.VBCoordSys;
import com.milaren.visual.VisualHandle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dummy plug that will NOT do anything.
 * Used as a failover in case of errors, or as a todo-flag until plug-
 * gender-dependent code is added.
 * 
 */
public class DummyPlug extends Plug {
    private final static Logger logger = LoggerFactory.getLogger(DummyPlug.class.getPackage().getName()+".DummyPlug");
    DummyPlug(PlugData pd, GenericComponent owner, VisualHandle handle, VBCoordSys coords) {
	super(pd.getID(),pd,owner,handle,coords);
    }
    /**
     * Gender NONE makes genderfit fail on this side, so propose() on a dummy plug always returns
     * false and it is never picked as the accepting plug.
     */
    public final Gender getGender() { return Gender.NONE; }
    /**
     * Connecting is logged as a developer error and leaves occupancy and mate untouched.
     */
    public void plugin(Plug mate) { logger.error("DEVERROR - meaningless on this type of plugs : {}",this); }
    public void unplug() { logger.error("DEVERROR - meaningless on this type of plugs : {}",this); }
}
