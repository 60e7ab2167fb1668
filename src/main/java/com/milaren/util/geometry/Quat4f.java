/*
 * Stores a quaternion as scalar s and vector part x, y, z, defaulting to the identity (1, 0, 0,
 * 0). It is filled from components, from a Rotation's axis and angle, or from a rotation Matrix3f,
 * which is the reverse of Matrix3f.set(Quat4f). Quaternions combine by addition, scaling and the
 * quaternion product. equals compares each component within Limits.accuracy.
 */
package com.milaren.util.geometry;

public class Quat4f {
	// Data
	public float s= 1, x= 0, y= 0, z= 0;
	
	
	// Manipulation
	public void set(Quat4f Q) {
		s= Q.s; x= Q.x; y= Q.y; z= Q.z;
	}
	
	public void set(float s, Vector3f V) {
		this.s= s; x= V.x; y= V.y; z= V.z;
	}
	
	public void set(float s, float x, float y, float z) {
		this.s= s;
		this.x= x; this.y= y; this.z= z;
	}
	
	/**
	 * For a 180° turn about x, the diagonal is (1, -1, -1) and tr = -1. Case 0 gives r = 2, so x =
	 * 1 and the result is (0, 1, 0, 0).
	 */
	public void set(Matrix3f M) {
		float tr= (M.m00 + M.m11 + M.m22);
		
		// Here r = sqrt(tr + 1) is at least 1, so the division by r never divides by zero.
		if(tr >= 0) {
			float r= (float) Math.sqrt(tr + 1);
			s= 0.5f * r;
			r= 0.5f / r;
			x= (M.m21 - M.m12) * r;
			y= (M.m02 - M.m20) * r; 
			z= (M.m10 - M.m01) * r; 
			
			return;
		}
		
		// Picks the largest diagonal entry so that the square root's argument is as large as
		// possible.
		int i= 0;
		if(M.m11 > M.m00) i= 1;
		if((i == 0 && M.m22 > M.m00)
		|| (i == 1 && M.m22 > M.m11)) i= 2;
		
		switch(i) {
		case 0:
			float r= (float) Math.sqrt((M.m00 - (M.m11 + M.m22)) + 1);
			x= 0.5f * r;
			r= 0.5f / r;
			y= (M.m01 + M.m10) * r;
			z= (M.m20 + M.m02) * r;
			s= (M.m21 - M.m12) * r;
			break;
		case 1:
			r = (float) Math.sqrt((M.m11 - (M.m22 + M.m00)) + 1);
			y= 0.5f * r;
			r= 0.5f / r;
			z= (M.m12 + M.m21) * r;
			x= (M.m01 + M.m10) * r;
			s= (M.m02 - M.m20) * r;
			break;
		case 2:
			r= (float) Math.sqrt((M.m22 - (M.m00 + M.m11)) + 1);
			z= 0.5f * r;
			r= 0.5f / r;
			x= (M.m20 + M.m02) * r;
			y= (M.m12 + M.m21) * r; 
			s= (M.m10 - M.m01) * r; 
			break;
		}
	}
	
	public void set(Rotation R) {
		setRotation(R.angle, R.x, R.y, R.z);
	}
	
	/**
	 * Uses half the angle: s = cos(rad/2) and the vector part is sin(rad/2) times the normalised
	 * axis.
	 */
	public void setRotation(float rad, float x, float y, float z) {
		float teta= rad/2;
		float cosinus= (float) Math.cos(teta);
		float sinus= (float) Math.sin(teta);
		
		s= cosinus;
		
		Vector3f n= new Vector3f();
		n.set(x, y, z);
		n.unit(); // Make sure our unit Achse is a real normal
		n.mul(sinus);
		
		this.x= n.x; this.y= n.y; this.z= n.z;
		unit(); // Make a unit quaternion
	}
	
	// Maths
	// Quaternion
	public void add(Quat4f Q) {
		s+= Q.s;
		x+= Q.x; y+= Q.y; z+= Q.z;
	}
	
	// multiplication per scalar
	public void mul(float scalar) {
		s*= scalar;
		x*= scalar; y*= scalar; z*= scalar;
	}
	
	// Quaternion
	public void mul(Quat4f Q1, Quat4f Q2) {
		// The vector parts are copied and n is built before any field is written, so this may be
		// passed as Q1 or Q2.
		Vector3f V1= new Vector3f(); V1.set(Q1.x, Q1.y, Q1.z);
		Vector3f V2= new Vector3f(); V2.set(Q2.x, Q2.y, Q2.z);
		
		Vector3f n= V1.cross(V2);
		Vector3f m= new Vector3f();
		
		m.mul(V2, Q1.s);
		n.addThis(m);
		m.mul(V1, Q2.s);
		n.addThis(m);
		
		s= Q1.s * Q2.s - V1.dot(V2);
		x= n.x; y= n.y; z= n.z;
	}
	
	// Normalisation
	public float length() {
		return((float)Math.sqrt(s*s + x*x + y*y + z*z));
	}
	
	// apply Normalisation
	public void unit() {
		float l= length();
		
		if(l > 0) {
			s /= l;
			x /= l; y /= l; z /= l;
		}
	}
	
	/**
	 * A zero-length Q yields all zeros, whereas unit() leaves a zero quaternion unchanged.
	 */
	public void unit(Quat4f Q) {
		float l= Q.length();
		
		if(l > 0) {
			s= Q.s/l;
			x= Q.x/l; y= Q.y/l; z= Q.z/l;
		} else 
			s= x= y= z= 0;
	}
	
	// some additional functions for some fun
	@Override
	public String toString() {
		String str= "(" +s+ ", " +x+ ", " +y+ ", " +z+ ")";
		
		return (str);
	}
	
	public boolean equals(Quat4f Q) {
		if(Math.abs(s- Q.s) < Limits.accuracy
		&& Math.abs(x- Q.x) < Limits.accuracy
		&& Math.abs(y- Q.y) < Limits.accuracy
		&& Math.abs(z- Q.z) < Limits.accuracy) return true;
		
		return false;
	}
	
	@Override
	public int hashCode() {
		assert false : "hashCode not designed";
		return 42;
	}
}
