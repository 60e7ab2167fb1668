package com.milaren.util.geometry;

/***************************************************************************
 * Description:
 *   Numerical limits shared by the geometry classes
 **************************************************************************/
public final class Limits {

	/** tolerance for the component-wise comparison of vectors, matrices and quaternions */
	public static final float accuracy = 1e-5f;

	/**
	 * Constants only, so the class cannot be instantiated.
	 */
	private Limits() {
	}
}
