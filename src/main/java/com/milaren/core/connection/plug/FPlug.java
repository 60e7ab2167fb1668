/*
 * Models the female plug, the side that drives a connection. Plugging in records the mate, lets
 * the mate record this plug, then hangs the mate's owning component under the visual node of this
 * plug's geometry unit. Unplugging detaches that component and clears both sides.
 */
package com.milaren.core.connection.plug;

import com.milaren.core.ComponentBase;
import com.milaren.core.GenericComponent;
import com.milaren.core.geometry.Transform;
import com.milaren.util.geometry.VBCoordSys;
import com.milaren.visual.VisualHandle;

/**
 * The female plug on a component.
 */
public class FPlug extends Plug {

    protected FPlug(String id, PlugData pd, GenericComponent owner, VisualHandle ownerroot, VBCoordSys coords) {
	super(id,pd,owner,ownerroot,coords);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override public final Gender getGender() { return Gender.FEMALE; }

    /**
     * {@inheritDoc}
     */
    @Override public void plugin(Plug mate) {
	super.pluginAdm(mate);
	// We are the master.
	mate.plugin(this);
	// male plugs are children of their female owner's visualhandle.
	ComponentBase subcomp = (ComponentBase)mate.getOwner();
	// The mate's component follows the transform of this plug's geometry unit, so it moves with
	// that unit.
	String geoUnitID = getGeoUnitID();
	Transform transform = getOwner().getGeoComponent().getTransform(geoUnitID);
	VisualHandle vn = transform.getHandle();
	subcomp.addToNode(vn);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void unplug() {
	// The mate is read before unplugAdm clears it, so this order must be kept.
	ComponentBase subcomp = (ComponentBase)getMate().getOwner();
	subcomp.removeFromParentNode();
	getMate().unplug();
	super.unplugAdm();
    }
}
