/*
 * Lets a feature expose the VisualNode that stands for it.
 */
package com.milaren.visual;

public interface VisualFeature {
	public VisualNode getNode();
}
