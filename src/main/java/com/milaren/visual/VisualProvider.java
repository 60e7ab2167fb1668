/*
 * Pairs an untyped controller object with an AWT Component visualizer.
 */
package com.milaren.visual;

import java.awt.Component;

public interface VisualProvider {
	public Object getController();

	public Component getVisualizer();
}
