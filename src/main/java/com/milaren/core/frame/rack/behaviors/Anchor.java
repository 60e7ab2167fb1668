/*
 * Names the four sides an item can be anchored to: top, bottom, left and right.
 */
package com.milaren.core.frame.rack.behaviors;

public enum Anchor{
	
	TOP,
	BOTTOM,
	LEFT,
	RIGHT;

}
