/*
 * Holds a rotation as an axis and an angle in radians, mirrored in the public x, y, z, angle
 * fields and in an internal axis vector. Every constructor and setter that takes an axis goes
 * through init, which normalizes the sign and refreshes both the vector and the y-axis flag. add
 * merges two rotations only when their axes match or both lie on the y line.
 */
package com.milaren.util.geometry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Rotation {
	private static final Logger logger = LoggerFactory.getLogger(Rotation.class.getName());
	public float x;
	public float y;
	public float z;
	public float angle;
	
	
	//holds Rotation Axis
	private final Vector3f axis = new Vector3f();
	/**
	 * True when x and z are both zero, so the axis lies on the y line or is the zero vector.
	 */
	private boolean planerotation=false;
	
	public Rotation() {
		init(DEFAULT_AXIS.x, DEFAULT_AXIS.y, DEFAULT_AXIS.z, 0f);
	}
	
	public Rotation(Rotation that) {
		set(that);
	}
	
	public Rotation(Matrix3f that) {
		set(that);
	}

	public Rotation(float angle) {
		init(DEFAULT_AXIS.x, DEFAULT_AXIS.y, DEFAULT_AXIS.z, angle);
	}

	public Rotation(float tx, float ty, float tz, float ta) {
		init(tx, ty, tz, ta);
	}
	
	public Rotation(float[] v) {
		if (v.length != 4) {
			logger.error("Constructor : 4 floats required!");
			return;
		} 
		init (v[0], v[1], v[2], v[3]);
	}

	private void init(float tx, float ty, float tz, float ta) {
		// A negative component together with a positive angle flips all four values, so (0,-1,0,
		// 0.5) becomes the same rotation written as (0,1,0, -0.5).
		if ((tx < 0f || ty < 0f || tz < 0f) && ta > 0f) {
			tx = ((tx == 0f) ? 0f : tx * -1f);
			ty = ((ty == 0f) ? 0f : ty * -1f);
			tz = ((tz == 0f) ? 0f : tz * -1f);
			ta = ((ta == 0f) ? 0f : ta * -1f);
		}
		this.x = tx;
		this.y = ty;
		this.z = tz;
		this.angle = ta;
		axis.set(tx, ty, tz);
		planerotation = tx==0 && tz==0;
	}
	
	
	public float[] toArray() {
		return new float[] { x, y, z, angle };
	}

	
	
	/**
	 * Returns the internal vector itself, so changes made through it skip init and leave x, y, z
	 * and the plane flag stale.
	 */
	public Vector3f getAxis() {
		return axis;
	}
	
	public float getAngle() {
		return angle;
	}
	
	public String toString() {
		return axis + "rad(" + angle + ")";
	}
	
	
	public void set(Rotation R) {
		init(R.x, R.y, R.z, R.angle);
	}
	
	public void setAxis(Vector3f axis) {
		init(axis.x, axis.y, axis.z, angle);
	}
	
	public void setAngle(float angle) {
		this.angle = angle;
	}
	
	public void setAngleInDegrees(float deg) {
		angle = (float) (DEG2RAD * deg);
	}
	
	/**
	 * Axes equal within Limits.accuracy simply add angles. For two y-line axes such as (0,1,0) and
	 * (0,-1,0), the dot product is negative, so R.angle is subtracted. Any other pair is logged
	 * and leaves this rotation unchanged.
	 */
	public void add(Rotation R) {
		if (axis.equals(R.getAxis())) {
			angle+=R.angle;
		} else if (planerotation && R.planerotation) {
			if(axis.dot(R.getAxis())>0) {
				angle+=R.angle;
			} else {
				angle-=R.angle;
			}
		} else {
			logger.error("called with a invalid Rotation - NOT IMPLEMENTED - {} / {}",this,R);
		}
	}
	
	
	public void set(float x, float y,float z,float angle) {
		init(x,y,z,angle);
	}
	
	public void set(Matrix3f M) {
		Quat4f workQ = new Quat4f();
		workQ.set(M);
		if(workQ.s==1f && workQ.x==0 && workQ.y==0 && workQ.z==0) {
			init(0,0,1f,0f);
		} else {
			// Treats s as the cosine of half the angle. A 90 degree turn about z gives s = 0.7071
			// and teta = pi/4; dividing by sin(teta) gives axis (0,0,1), and rad = pi/2.
			float teta = (float) (Math.acos(workQ.s));
			float sinus = (float) (Math.sin(teta));
			float rad = teta * 2f;
			if(sinus!=0) {
			    init(workQ.x/sinus,workQ.y/sinus,workQ.z/sinus,rad);
			} else {
			    init(0f,0f,0f,rad);
			}
		    
		}
	}	
	
	public final static Vector3f DEFAULT_AXIS = new Vector3f(0f, 1f, 0f);
	public static final double DEG2RAD = Math.PI / 180.0D;
	public static final Rotation IDENTITY = new Rotation(0,1,0,0);
}
