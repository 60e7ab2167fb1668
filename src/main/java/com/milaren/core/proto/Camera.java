/*
 * Immutable holder of a camera's position, orientation vector, rotation and field of view, all set
 * once by the constructor.
 */
package com.milaren.core.proto;

import com.milaren.util.geometry.Vector3f;

public class Camera {

	
	private final Vector3f position;
	private final Vector3f orientation;
	private final float rotation;
	private final float fov;
	
	public Camera(Vector3f position, Vector3f orientation, float rotation, float fov){
		// The vectors are stored as given, so the getters return the caller's own instances.
		this.position = position;
		this.orientation = orientation;
		this.rotation = rotation;
		this.fov = fov;
	}
	
	public Vector3f getPosition(){
		return this.position;
	}
	
	public Vector3f getOrientation(){
		return this.orientation;
	}
	
	public float getRotation(){
		return this.rotation;
	}
	
	public float getFov(){
		return this.fov;
	}
	
}
