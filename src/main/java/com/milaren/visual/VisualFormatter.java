/*
 * Reports the scene text, the current view and bounding boxes; getBB returns an untyped Object.
 */
package com.milaren.visual;

import java.awt.geom.Rectangle2D;
import java.util.List;

public interface VisualFormatter {
	public String getScene();
	public String getCurrentView();
	public Object getBB(List<VisualHandle> fit, List<VisualHandle> exceptFit);
	public Rectangle2D getElementBB(String viewType, String nodeRef);
}
