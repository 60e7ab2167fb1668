/*
 * Holds a frame's translation T, rotation center C and rotation R, which BoundingVolume.update
 * uses to rotate a model point about C by R and then add T. Both set methods copy component
 * values.
 */
package com.milaren.motion.datatypes;

import com.milaren.util.geometry.Matrix3f;
import com.milaren.util.geometry.Vector3f;

public class CoordinateSystemState {
	public Vector3f T = new Vector3f();
    public Vector3f C = new Vector3f();
    public Matrix3f R = new Matrix3f();
        
    public void set(CoordinateSystemState S) {
    	this.T.set(S.T);
    	this.C.set(S.C);
    	this.R.set(S.R);
    }
    
    public void set(Vector3f T, Vector3f C, Matrix3f R) {
    	this.T.set(T);
    	this.C.set(C);
    	this.R.set(R);
    }
}
