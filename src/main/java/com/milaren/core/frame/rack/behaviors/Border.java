/*
 * Names four sides, read from the border parameter of an empty neighbor range condition.
 */
package com.milaren.core.frame.rack.behaviors;

public enum Border {
	ABOVE,
	BELOW,
	LEFT,
	RIGHT
}
