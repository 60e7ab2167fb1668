/*
 * Sphere-shaped node of a bounding volume hierarchy that keeps a radius alongside the inherited
 * model pose and current pose, and answers overlap and distance queries against spheres and OBBs.
 * Queries expect the other volume's center to have been moved into this sphere's frame already, so
 * this sphere sits at the origin. Results pass through static fields shared by all volumes, and
 * each call overwrites them.
 */
package com.milaren.motion.datatypes;

import com.milaren.motion.MotionManager;
import com.milaren.motion.templates.BVData;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.Matrix3f;
import com.milaren.util.geometry.Vector3f;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bounding Sphere
 */
public class BoundingSphere extends BoundingVolume {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.motion.datatypes.");
	
	// inherits (4)model:T,R ; T,R

    @Override
    public final int getBoundingVolumeType() { return BVTYPE_SPHERE; }
    
    private float radius = 0;
    /**
     * Radius grown by half the collision envelope: radius 1 with an envelope of 0.2 gives 1.1.
     */
    private float radenv = 0;
    
    
	public BoundingSphere(Vector3f T, Matrix3f R, float radius) {
		set( T, R, radius);
	}
	
	
	public BoundingSphere(BoundingSphere sphere) {
		set(sphere);
	}
	
	
	public BoundingSphere(BVData data, BoundingVolumeHierachi owner) {
		super(data, owner);
		set(data.T, data.R, data.radius);
	}

	
	private void set(BoundingSphere sphere) {
		super.setCoordinates(sphere);
		this.id = sphere.id;
		setRadius(sphere.radius);
	}
	
	private void set(Vector3f T, Matrix3f R, float radius) {
		setModelCoordinates(T, R);
		setRadius(radius);
	}
	
	private void setRadius(float rad) {
    	radius = rad;    		
    	float env = MotionManager.getCollisionEnvelope()/2;
    	radenv = radius + env;
	}
	
	@Override
	public boolean overlap(BoundingVolume BV) {
		if (BV.isSphere()) {
		    // The spheres count as overlapping when the gap is at most the full envelope, so
		    // touching spheres count too.
		    return ! calculateOverlap((BoundingSphere)BV);
		} else if (BV.isOBB()) {
			logger.trace(DebugController.MARK,"Overlap sphere-obb untested");
			return ! axisSeperation(BV.T,BV.R,getRadius(),((OBB)BV).ext);
		} else {
			logger.error("DEV ERROR - Unrecognized type of Bounding Volume");
			return false;
		}
	}

	@Override
	public float getDistance(BoundingVolume BV) {
		if (BV.isSphere()) {
		    calculateOverlap((BoundingSphere)BV);
		    return distance;
		} else if (BV.isOBB()) {
		    axisSeperation(BV.T,BV.R,getRadius(),((OBB)BV).ext);		
			// The distance is copied before the other volume is asked for its normal, and that
			// normal is negated so it faces the opposite way.
			float dist = distance;
			contactNormal.set(BV.getContactNormal(this));
			contactNormal.negateThis();
			return dist;
		} else {
			logger.error("DEV ERROR - Unrecognized type of Bounding Volume");
			return Float.MAX_VALUE;
		}
	}
	
    
    /**
     * Computes the distance between the two spheres and the contact normal.
     * 
     * @param BS	-- second sphere
     * @return		-- true if the spheres are farther apart than the collision envelope
     */
    private boolean calculateOverlap(BoundingSphere BS) {
    	float env = MotionManager.getCollisionEnvelope();
    	
    	// Find the vector between the objects
        axis.set(BS.T);
        centerdist = axis.length();
        
        contactNormal.set(axis);
        contactNormal.scaleThis(1/centerdist);
        // The normal is parallel to BS.T, so this dot product is positive and the normal is
        // flipped to point from the other sphere back toward this one. For BS.T=(3,0,0) and both
        // radii 1, the normal is (-1,0,0) and the distance is 1; the distance is negative when the
        // spheres penetrate.
        if (BS.T.dot(contactNormal)>0) { contactNormal.negateThis(); }

        distance = centerdist - (radius + BS.radius);
        return (distance > env);
    }
	
	
	@Override
	public void extend(BoundingVolume BV) {
		logger.error("DEV ERROR - Spherical Bounding Volumes not supported yet");
	}
	
	
	@Override
	public float getRadius() {
		return radius;
	}
	
	
	@Override
	public float getSurface() {
		return (float)(4*Math.PI*radius*radius);
	}

	@Override
	public float getVolume() {
		return (float)(radius*radius*radius * 4F/3F * Math.PI);
	}

	
	@Override
	public void scale(float scale) {
    	logger.trace(DebugController.TEST,"on {} with {}",this,scale);
    	if (! isLeaf()) {
    		
    	}
    	setRadius(radius*scale);
	}

	
	@Override
	public BVData extractData() {
		BVData sphere = new BVData();
		sphere.bvtype = BVTYPE_SPHERE;
		// The model pose is exported rather than the current pose, so the data rebuilds the
		// untransformed sphere.
		sphere.T = new Vector3f(getModelTranslation());
		sphere.R = new Matrix3f();
		sphere.R.set(getModelOrientation());
		sphere.radius = radius;
		return sphere;
	}
	
	/**
	 * Scratch values shared by every sphere and overwritten on each overlap test.
	 */
	private static float centerdist = Float.MAX_VALUE;
	private static Vector3f axis = new Vector3f();
}
