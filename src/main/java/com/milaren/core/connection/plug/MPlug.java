/*
 * Models the male plug, which only records or clears its own mate and occupied flag. Moving its
 * component is left to the female side that calls it.
 */
package com.milaren.core.connection.plug;

import com.milaren.core.GenericComponent;
import com.milaren.util.geometry.VBCoordSys;
import com.milaren.visual.VisualHandle;

/**
 * The male plug on a component.
 */
public class MPlug extends Plug {

    /**
     * Takes an explicit id, so HPlug can build its inner male half with a suffixed id.
     */
    MPlug(String id, PlugData pd, GenericComponent owner, VisualHandle handle, VBCoordSys coords) {
	super(id, pd, owner, handle, coords);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override public final Gender getGender() { return Gender.MALE; }
    
    /**
     * {@inheritDoc}
     */
    @Override public void plugin(Plug mate){ super.pluginAdm(mate); } 
    /**
     * {@inheritDoc}
     */
    @Override public void unplug() { super.unplugAdm(); } 
}
