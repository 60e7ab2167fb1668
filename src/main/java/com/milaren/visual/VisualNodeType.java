/*
 * Answers type questions about a node: light, sensor, and child info.
 */
package com.milaren.visual;

public interface VisualNodeType{
	
	public boolean isLight();

	public boolean isSensor();
	
	public boolean hasChildren();
	
	public String childName();
	
	
}
