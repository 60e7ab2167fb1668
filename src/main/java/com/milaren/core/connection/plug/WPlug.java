package com.milaren.core.connection.plug;

import com.milaren.core.ComponentBase;
import com.milaren.core.GenericComponent;
import com.milaren.util.geometry.VBCoordSys;
import com.milaren.visual.VisualHandle;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**A web plug. Many plugs can be inserted into it.
 * It keeps track of the many connections and acts as the node that the
 * owners of the inserted plugs are attached to. */
public class WPlug extends Plug {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.connection.plug.WPlug");
	private final List<Plug> otherplugs = new ArrayList<Plug>();
	private final VisualHandle ownerroot;
	
	WPlug(PlugData se, GenericComponent owner, VisualHandle handle, VBCoordSys coords) {
		super(se.getID(), se, owner, handle, coords);
		ownerroot = handle;
	}
	
	@Override
	public final Gender getGender() {
		return Gender.GAIA;
	}		
	
	/**
	 * Always reports free, so any number of plugs can be inserted and occupancy checks never
	 * reject it.
	 */
	@Override
	public boolean isOccupied() {
		return false;
	}

	@Override
	public void plugin(Plug mate) {
		otherplugs.add(mate);
		ComponentBase comp =(ComponentBase)mate.getOwner();
		comp.addToNode(ownerroot);
	}

	@Override
	public void unplug() {
		logger.error("does not make sense! - {}", this);
	}
	
	void unplug(Plug mate) {
		// The owner is detached only if the mate was registered here.
		if (!otherplugs.remove(mate)) logger.error("unplug : {} was not connected to {}", mate, this);
		else {
			ComponentBase comp =(ComponentBase)mate.getOwner();
			comp.removeFromParentNode();
			}
		}
	
}
