/*
 * Contract for looking up a visual's handles and coordinate systems by ID, and for reaching its
 * root handle.
 */
package com.milaren.visual.component;

import com.milaren.util.geometry.CoordSys;
import com.milaren.visual.VisualHandle;

public interface VisualSource {
	
	public VisualHandle getHandle(String id, boolean required);
	
	public CoordSys getCoord(String id);
	
	public void setCoordinates(CoordSys coord);
	
	public VisualHandle getRootHandle();
}
