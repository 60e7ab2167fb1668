/*
 * Fits handles or the root and gets or sets a zoom level; registered listeners are updated with a
 * TransformEvent.
 */
package com.milaren.visual;

import java.util.List;

public interface VisualTransformer {

	public void fit(List<VisualHandle> fit, List<VisualHandle> exceptFit);
	
	public void fitRoot();

	public double getZoomLevel();
	
	public void setZoomLevel(double zoomLevel);

	public void addVisualTransformListener(VisualTransformListener listener);
	
	public void removeVisualTransformListener(VisualTransformListener listener);
	
	/**
	 * Nested listener type whose events expose only the zoom level.
	 */
	public interface VisualTransformListener {
		public void update(TransformEvent event);
		
		public interface TransformEvent {
			public double getZoomLevel();
		}
	}
}
