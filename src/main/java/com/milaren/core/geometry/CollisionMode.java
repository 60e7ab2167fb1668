/*
 * Collision settings; NONE disables collision, PRIMARY and SECONDARY pick BVH indexes.
 */
package com.milaren.core.geometry;

public enum CollisionMode {
	NONE, PRIMARY, SECONDARY;
}
