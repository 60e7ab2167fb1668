package com.milaren.util.geometry;

/***************************************************************************
 * Description:
 *   Rigid placement given by a translation T, a center of rotation C and
 *   a rotation R, mapping a point p to  p' = R(p - C) + C + T.
 *   Composition: (A o B)(p) = A(B(p)).
 **************************************************************************/
public class CoordSys {

	/** identity placement, to be read only */
	public static final CoordSys IDENTITY = new CoordSys();

	private final Vector3f position = new Vector3f();
	private final Vector3f center = new Vector3f();
	private final Matrix3f matrix = new Matrix3f();
	// rotation as given by the caller, null when it must be derived from the matrix
	private Rotation rotation = new Rotation();

	public CoordSys() {
	}

	public CoordSys(CoordSys other) {
		setCoordSys(other);
	}

	/**
	 * @param position translation
	 * @param rotation rotation around the origin, null means none
	 */
	public CoordSys(Vector3f position, Rotation rotation) {
		setPosition(position);
		setRotation(rotation);
	}

	public CoordSys(Vector3f position, Vector3f center, Matrix3f rotation) {
		setPosition(position);
		setCenter(center);
		setRotation(rotation);
	}

	public CoordSys(Vector3f position, Vector3f center, Rotation rotation) {
		setPosition(position);
		setCenter(center);
		setRotation(rotation);
	}

	/**
	 * @return the translation T (the internal vector, not a copy)
	 */
	public Vector3f getPosition() {
		return position;
	}

	/**
	 * @return the center of rotation C (the internal vector, not a copy)
	 */
	public Vector3f getCenter() {
		return center;
	}

	/**
	 * @return a copy of the rotation R
	 */
	public Rotation getRotation() {
		if (rotation == null) {
			rotation = new Rotation(matrix);
		}
		return new Rotation(rotation);
	}

	public void setPosition(Vector3f position) {
		this.position.set(position);
	}

	public void setCenter(Vector3f center) {
		this.center.set(center);
	}

	/**
	 * @param rotation the new rotation, null means none
	 */
	public void setRotation(Rotation rotation) {
		if (rotation == null) {
			rotation = Rotation.IDENTITY;
		}
		this.rotation = new Rotation(rotation);
		matrix.set(rotation);
	}

	public void setRotation(Matrix3f rotation) {
		matrix.set(rotation);
		this.rotation = null;
	}

	/**
	 * Copies translation, center and rotation of the other placement.
	 */
	public void setCoordSys(CoordSys other) {
		position.set(other.position);
		center.set(other.center);
		matrix.set(other.matrix);
		rotation = other.rotation == null ? null : new Rotation(other.rotation);
	}

	/**
	 * Back to the identity placement.
	 */
	public void reset() {
		position.set(Vector3f.ZERO);
		center.set(Vector3f.ZERO);
		setRotation(Rotation.IDENTITY);
	}

	/**
	 * @return true if every point is mapped onto itself
	 */
	public boolean isIdentity() {
		return translation().isZero() && matrix.equals(new Matrix3f());
	}

	/**
	 * this = this^-1
	 */
	public void inverse() {
		inverse(this);
	}

	/**
	 * this = other^-1, other stays unchanged
	 */
	public void inverse(CoordSys other) {
		Matrix3f rt = other.matrix.transpose();
		Vector3f t = rt.mul(other.translation());
		t.negateThis();
		set(t, rt);
	}

	/**
	 * this = by o this, i.e. this placement is transformed by the given one.
	 */
	public void xform(CoordSys by) {
		xform(by, this);
	}

	/**
	 * this = a o b, i.e. b is applied first, then a.
	 */
	public void xform(CoordSys a, CoordSys b) {
		Matrix3f r = a.matrix.mul(b.matrix);
		Vector3f t = a.matrix.mul(b.translation());
		t.addThis(a.translation());
		set(t, r);
	}

	// effective translation t = T + C - R*C, so that p' = R*p + t
	private Vector3f translation() {
		Vector3f t = matrix.mul(center);
		t.negateThis();
		t.addThis(center);
		t.addThis(position);
		return t;
	}

	// stores the normal form T = t, C = 0
	private void set(Vector3f t, Matrix3f r) {
		position.set(t);
		center.set(Vector3f.ZERO);
		setRotation(r);
	}

	@Override
	public String toString() {
		return "T" + position + " C" + center + " R" + getRotation();
	}
}
