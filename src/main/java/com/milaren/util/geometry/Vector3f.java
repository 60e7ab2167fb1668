/*
 * Provides a mutable three-component float vector with public fields, used for points, axes and
 * directions. Methods that return a Vector3f (negate, add, addX/Y/Z, scale, sub and cross with one
 * argument) build a new vector and leave this one unchanged. Every void method writes its result
 * into this vector instead. Equality is approximate, tested per component against Limits.accuracy,
 * and the hash code is a constant.
 */
package com.milaren.util.geometry;

/***************************************************************************
 * Description:
 *   3d column vectors
 **************************************************************************/
public class Vector3f {

	/**
	 * Its fields are public and not final, and isZero compares against this instance, so any write
	 * to it changes what counts as zero everywhere.
	 */
	public final static Vector3f ZERO =  new Vector3f(0f, 0f, 0f);
	/** xyz coordinates */
	public float x, y, z;

	/************************************************************************
	 * Construct and initialize to zeros
	 ***********************************************************************/
	public Vector3f() {
		init(0.0f, 0.0f, 0.0f);
	}

	/************************************************************************
	 * Construct and initialize starting values specified by arguments
	 ***********************************************************************/
	public Vector3f(final float x, final float y, final float z) {
		init(x, y, z);
	}

	/**
	 * Reads only the first three elements; a shorter array throws ArrayIndexOutOfBoundsException,
	 * and extra elements are ignored.
	 */
	public Vector3f(final float[] x) {
		init(x[0], x[1], x[2]);
	}

	/************************************************************************
	 * Construct and initialize by another vector
	 ***********************************************************************/
	public Vector3f(final Vector3f v) {
		init(v.x, v.y, v.z);
	}

	/************************************************************************
	 * Init
	 ***********************************************************************/
	private void init(final float x1, final float x2, final float x3) {
		x = x1;
		y = x2;
		z = x3;

	}

	/************************************************************************
	 * Return string representation
	 *
	 * @return String
	 ***********************************************************************/
	public String toString() {
		return "(" + x + "," + y + "," + z + ")";
	}

	/************************************************************************
	 * Set the element of the nth position
	 *
	 * @param pos
	 *            Position
	 * @param value
	 *            Value
	 ***********************************************************************/
	public void setElement(final int pos, final float value) {
		// Positions other than 0, 1 and 2 are silently ignored, leaving the vector unchanged.
		if (pos == 0)
		 {
			x = value;
		 }
		if (pos == 1)
		 {
			y = value;
		 }
		if (pos == 2)
		 {
			z = value;
		 }
	}

	/************************************************************************
	 * Get the element of the nth position
	 *
	 * @param pos
	 *            Position
	 * @return float
	 ***********************************************************************/
	public float getElement(final int pos) {
		if (pos == 0)
		 {
			return x;
		 }
		if (pos == 1)
		 {
			return y;
		 }
		if (pos == 2)
		 {
			return z;
		 }
		// Any position outside 0 to 2 reads as 0 rather than failing, so an out-of-range index is
		// indistinguishable from a zero component.
		return 0;
	}

	/************************************************************************
	 * Set by components replacing previous
	 ***********************************************************************/
	public void set(final Vector3f v) {
		init(v.x, v.y, v.z);
	}

	public void set(final float x1, final float x2, final float x3) {
		init(x1, x2, x3);
	}

	public void set(final float[] x) {
		init(x[0], x[1], x[2]);
	}

	/************************************************************************
	 * Negative of this vector (Creates new vector resulting)
	 ***********************************************************************/
	public Vector3f negate() {
		return new Vector3f(-x, -y, -z);
	}

	public void negateThis() {
		init(-x, -y, -z);
	}

	/************************************************************************
	 * Add another vector Creates new vector resulting
	 ***********************************************************************/
	public void addThis(final Vector3f v) {
		init(x + v.x, y + v.y, z + v.z);
	}
	
	public Vector3f add(final Vector3f v) {
		return new Vector3f(x + v.x, y + v.y, z + v.z);
	}
	
	public Vector3f addX(final float f) {
		return new Vector3f(x + f, y, z);
	}
	
	public Vector3f addY(final float f) {
		return new Vector3f(x, y + f, z);
	}
	
	public Vector3f addZ(final float f) {
		return new Vector3f(x, y, z + f);
	}

	/************************************************************************
	 * this *= a Scale vector Creates new vector resulting
	 ***********************************************************************/
	public Vector3f scale(final float alpha) {
		return new Vector3f(x * alpha, y * alpha, z * alpha);
	}
	
	public void scaleThis(final float alpha) {
		init(x * alpha, y * alpha, z * alpha);
	}


	/************************************************************************
	 * this = v - w Subtract another vector (Creates new vector resulting)
	 ***********************************************************************/


	public void sub(final Vector3f v, final Vector3f w) {
		// Both differences are taken as init arguments before any field is written, so this may be
		// v or w itself.
		init(v.x - w.x, v.y - w.y, v.z - w.z);
	}

	public void subThis(final Vector3f v) {
		init(x - v.x, y - v.y, z - v.z);
	}
	
	public Vector3f sub(final Vector3f v) {
		return new Vector3f(x - v.x, y - v.y, z - v.z);
	}


	/************************************************************************
	 * Dot product
	 *
	 * @return value
	 ***********************************************************************/
	public float dot(final Vector3f v) {
		return x * v.x + y * v.y + z * v.z;
	}

	/************************************************************************
	 * length of this
	 *
	 * @return value
	 ***********************************************************************/
	public float length() {
		// Only the first product is taken in double; y*y and z*z are float products that are
		// widened when added.
		return (float) Math.sqrt((double) x * x + y * y + z * z);
	}

	/************************************************************************
	 * Linear interpolate 2 vectors return_{alpha = 0} = v return_{alpha = 1} = w
	 ***********************************************************************/
	public void interpolate(final Vector3f v, final Vector3f w, final float alpha) {
		// alpha 0 yields v and 1 yields w; for v = (0,0,0), w = (2,4,6) and alpha = 0.25 the
		// result is (0.5,1,1.5). Values outside 0 to 1 extrapolate along the same line.
		init((1 - alpha) * v.x + alpha * w.x, (1 - alpha) * v.y + alpha * w.y, (1 - alpha)
				* v.z + alpha * w.z);
	}

	/************************************************************************
	 * Turn by 90 degrees around the y axis, direction by sign of dir
	 **********************************************************************/
	public void turn90y(int dir) {
		// Zero counts as a positive direction. For (1,0,0), a non-negative dir gives (0,0,1) and a
		// negative dir gives (0,0,-1); the positive case matches turn_y with pi/2, but without
		// rounding.
		dir = (dir >= 0) ? 1 : -1;
		if (dir != -1) {
			init(-z, y, x);
		} else {
			init(z, y, -x);
		}
	}

	/************************************************************************
	 * Turn by rad radians around the y axis
	 **********************************************************************/
	public void turn_y(final float rad) {
		final float s = (float) Math.sin(rad);
		final float c = (float) Math.cos(rad);
		// For rad = pi/2 on (1,0,0), c is nearly 0 and s is 1, giving about (0,0,1); y never
		// changes.
		init(c * x - s * z, y, c * z + s * x);
	}

	/************************************************************************
	 * this = M * V
	 ***********************************************************************/
	public void mul(final Matrix3f M, final Vector3f V) {
		// Treats V as a column vector, row i of M times V; results are held in temporaries, so
		// this may be V.
		final float tx = M.m00 * V.x + M.m01 * V.y + M.m02 * V.z;
		final float ty = M.m10 * V.x + M.m11 * V.y + M.m12 * V.z;
		final float tz = M.m20 * V.x + M.m21 * V.y + M.m22 * V.z;
		init(tx, ty, tz);
	}

	/************************************************************************
	 * this = V * M
	 ***********************************************************************/
	public void mul(final Vector3f V, final Matrix3f M) {
		// Treats V as a row vector, which equals the transpose of M times V; temporaries again
		// allow this to be V.
		final float tx = M.m00 * V.x + M.m10 * V.y + M.m20 * V.z;
		final float ty = M.m01 * V.x + M.m11 * V.y + M.m21 * V.z;
		final float tz = M.m02 * V.x + M.m12 * V.y + M.m22 * V.z;
		init(tx, ty, tz);
	}

	/************************************************************************
	 * this = V * s
	 ***********************************************************************/
	public void mul(final Vector3f V, final float s) {
		init(V.x * s, V.y * s, V.z * s);
	}
	
	public void mul( final float s) {
		this.scaleThis(s);
	}


	/************************************************************************
	 * Cross product this = ( V1 x V2 )
	 ***********************************************************************/
	public void cross(final Vector3f V1, final Vector3f V2) {
		x = V1.y * V2.z - V2.y * V1.z;
		y = -V1.x * V2.z + V2.x * V1.z;
		z = V1.x * V2.y - V2.x * V1.y;
	}
	
	public Vector3f cross(final Vector3f v) {
		// Returns a new vector; for (1,0,0) and (0,1,0) the result is (0,0,1), and swapping the
		// operands gives (0,0,-1).
		return new Vector3f( (this.y * v.z) - (this.z * v.y), 
						(this.z * v.x) - (this.x * v.z), 
						(this.x * v.y) - (this.y * v.x));
	}
	

	/************************************************************************
	 * this = -V
	 ***********************************************************************/
	public void negateState(final Vector3f V) {
		x = -V.x;
		y = -V.y;
		z = -V.z;
	}

	/************************************************************************
	 * Normalize to length 1, zero vectors stay unchanged
	 **********************************************************************/
	public void unit() {
		// A zero-length vector is left untouched instead of dividing by zero; (3,0,4) has length 5
		// and becomes (0.6,0,0.8).
		final float l = length();
		if (l > 0) {
			x /= l;
			y /= l;
			z /= l;
		}
	}

	/************************************************************************
	 * Compare within Limits.accuracy
	 ***********************************************************************/
	public boolean equals(final Vector3f V) {
		// Because of the tolerance, this relation is not transitive: a can equal b and b equal c
		// while a differs from c.
		return isNear (V, Limits.accuracy); 
	}
	
	/************************************************************************
	 * To Float array
	 *
	 * @return float[3]
	 ***********************************************************************/
	public float[] toFloatArray() {
		final float[] f = new float[3];
		f[0] = x;
		f[1] = y;
		f[2] = z;
		return f;
	}
	
	/************************************************************************
	 * Nice comparison functions
	 *
	 * @param v Vector
	 * @param i Accuracy
	 * @return boolean
	 ***********************************************************************/
	public boolean isNear(final Vector3f v, final float i) {
		// Checks each component separately with a strict less-than, not the Euclidean distance;
		// with i = 0.01, (0,0,0) and (0.005,0.005,0.005) are near. An accuracy of 0 or less never
		// matches.
		return Math.abs(v.x - x) < i && Math.abs(v.y - y) < i && Math.abs(v.z - z) < i;		
	}
	
	public boolean isZero() {
		return equals(ZERO);
	}

	@Override
	public boolean equals(final Object obj) {
		// After the identity, null and type checks, this falls back to the tolerant component
		// comparison.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Vector3f))
			return false;
		Vector3f other = (Vector3f) obj;
		return equals(other);
	}

	@Override
	public int hashCode() {
		// With assertions enabled, calling this throws AssertionError; otherwise every vector
		// hashes to 42, which keeps vectors that compare equal under the tolerant equals on the
		// same hash.
		assert false : "hashCode not designed";
		return 42;
	}
}
