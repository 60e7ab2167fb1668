package com.milaren.core.connection.plug;

import com.milaren.core.GenericComponent;
import com.milaren.util.geometry.VBCoordSys;
import com.milaren.visual.VisualHandle;

/**
 * A female-like plug that does not move geometrically when connected. The
 * components does not link their visualhandles under one another!!
 */
public class FloatPlug extends Plug {

    FloatPlug(PlugData data, GenericComponent owner, VisualHandle handle, VBCoordSys coords) {
	super(data.getID(),data, owner, handle, coords);
    }
    @Override public Gender getGender() { return Gender.FLOAT; }
    /**
     * Only occupancy and mate references are set on both sides; no visual handle is reparented, so
     * neither component moves.
     */
    @Override public void plugin(Plug mate) {
	pluginAdm(mate);
	mate.pluginAdm(this);
    }
    /**
     * getMate() is read before super.unplugAdm() clears it.
     */
    @Override public void unplug() {
	getMate().unplugAdm();
	super.unplugAdm();	
    }
}
