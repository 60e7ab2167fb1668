package com.milaren.motion.datatypes;

import com.milaren.motion.MotionManager;
import com.milaren.motion.templates.BVData;
import com.milaren.util.geometry.Matrix3f;
import com.milaren.util.geometry.Vector3f;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node of an array-based hierarchy: children are the inclusive index range firstChild..lastChild
 * in the owner's volumes array. Tmodel and Rmodel are the fixed model pose; T and R are the
 * working pose rewritten by update.
 */
public abstract class BoundingVolume {
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.motion.datatypes.BoundingVolume");
    
    public static final int BVTYPE_OBB = 1;
    public static final int BVTYPE_SPHERE = 2;
    /**
     * createBV builds only OBB and sphere volumes; other codes leave a null entry.
     */
    public static final int BVTYPE_OE = 3;
    
    public abstract int getBoundingVolumeType();
    public boolean isOBB() { return getBoundingVolumeType()==BVTYPE_OBB; }
    public boolean isSphere() { return getBoundingVolumeType()==BVTYPE_SPHERE; }
    
	public String id = null; // use if volume has specific id
	
	public static final int NOCHILDREN = -1;
	public BoundingVolumeHierachi owner = null; // points to the BVH this decorator belongs to.
    /**
     * A volume is a leaf only when both indices are NOCHILDREN.
     */
    public int firstChild = NOCHILDREN;
    public int lastChild  = NOCHILDREN;   
    
    public BoundingVolume() {}
    
    public BoundingVolume(BVData data, BoundingVolumeHierachi owner) {
    	this.owner = owner;
    	this.firstChild = data.firstChild;
    	this.lastChild = data.lastChild;
    	this.id = data.id;
    }
    
	/**
	 * Identify if the BV overlaps
	 * @param B	-- other BV
	 * @return true if the two BVs overlap.
	 */
    public abstract boolean overlap(BoundingVolume B);

    /**
     * Returns the seperation distance between the two BVs if they are not overlapped.
     * If the BV's are overlapped, the returned value is the penetration depth. 
     * 
     * @param B	-- other BV
     * @return returned value is the seperation distance between the two BVs if they are not overlapped 
     *		   or the penetration depth if they overlap. 
     */
    public abstract float getDistance(BoundingVolume B);

    /**
     * Gets the contact normal between the BV and the other BV.
     * @param B  -- the other BV 
     * @return contact normal between the two BVs 
     */
    public Vector3f getContactNormal(BoundingVolume B) {
    	// Returns a copy so callers can rotate it without changing the shared scratch normal.
    	Vector3f n = new Vector3f();
    	n.set(contactNormal);
    	return n;
    }
    
    /**
     * Extend this BV regarding to given BV.
     *
     * @param BV	-- given BV
     */
    public abstract void extend(BoundingVolume BV);
    
    /**
     * Represents the half diameter of the BV.
     * @return  the radius of the BV
     */
    public abstract float getRadius();
    
    /**
     * Represents the total surface of the BV.
     * @return the surface of the BV
     */
    public abstract float getSurface();
    
    /**
     * Represents the total volume of the BV.
     * @return the volume of the BV
     */
    public abstract float getVolume();

    /**
     * 
     * @return true iff has no children
     */
    public boolean isLeaf() {
    	if (firstChild==NOCHILDREN && lastChild==NOCHILDREN) return true;
    	return false;
    }
        
    /**
     * Decide potential collision descend order on the basis of size-volume criterion
     * @param   BV	-- other BV
     * @return  return true if we should descend to this->children()
     */
    public boolean descend(BoundingVolume BV) {
		// A non-leaf is always the side descended; between two nodes the larger volume is split,
		// with ties going to B.
		BoundingVolume A = this;
		BoundingVolume B = BV;
		if ((!A.isLeaf())&&(B.isLeaf())) {
			return true;
		} else if ((A.isLeaf()) && (!B.isLeaf())) {
			return false;
		} else if ((!A.isLeaf()) && (!B.isLeaf())) {
			if (A.getVolume() > B.getVolume()) {
				return true;
			} else {
				return false;
			}
		} else if ((A.isLeaf()) && (B.isLeaf())) {
			logger.error("descend: Both BVs leaves, this must not happen");			
			return false;
		}
		return false;
    }      

    private final Matrix3f Rmodel = new Matrix3f();
    Matrix3f getModelOrientation() {
    	return Rmodel;
    }
    protected Matrix3f R = new Matrix3f();
    
    private final Vector3f Tmodel = new Vector3f();
    Vector3f getModelTranslation() {
    	return Tmodel;
    }
    protected Vector3f T = new Vector3f();
    
    /**
     * Get geometric center of this BV.
     * @return geometric center of this BV
     */
    public Vector3f getCenter() {
    	// Returns the live field, so changing it moves this volume.
    	return T;
    }

    public abstract void scale(float scale);
    public void scalePosition(float scale) {
    	// Model and working translation are scaled together so they agree until the next update.
    	Tmodel.scaleThis(scale);
    	T.scaleThis(scale);
    }
    
    public abstract BVData extractData();
    
    
    /**
	 *  T <- T_model
	 *  R <- R_model
     */
	protected void resetToModel() {
		T.set(Tmodel);
		R.set(Rmodel);
	}
	

	/**
	 *  T_model <- T (set)
	 *  T <-  T (set)
     *  R_model <- R (set)
     *  R <-  R (set) 
	 */
	protected void setModelCoordinates(Vector3f Tmodel, Matrix3f Rmodel) {
		this.Tmodel.set(Tmodel);
		T.set(Tmodel);
		this.Rmodel.set(Rmodel);
		R.set(Rmodel);
	}
	
	
	/**
	 *  T_model <- bv.T_model   (set)
	 *  R_model <- bv.R_model   (set) 
	 *  T  <- bv.T  	(set)
	 *  R  <- bv.R  	(set) 	
	 * @param bv
	 */
	protected void setCoordinates(BoundingVolume bv) {
		this.Tmodel.set(bv.Tmodel);
		this.T.set(bv.T);
		this.Rmodel.set(bv.Rmodel);
		this.R.set(bv.R);
	}
	
    /**
     * Moves this volume (B) into the model frame of BV (A), with A's center at the origin; the
     * sphere and box tests depend on that. TAwcsinv is the negated A translation, added before
     * RAwcsinv is applied.
     */
    public void update(Vector3f TAwcsinv, Matrix3f RAwcsinv,
					    Vector3f TBwcs, Matrix3f RBwcs,
					    BoundingVolume BV) {		
		// R <-- (R_A,w)' * R_B,w * Rbm * Rma
    	Matrix3f RAmodelinv = new Matrix3f();
    	RAmodelinv.set(BV.getModelOrientation());
    	RAmodelinv.transposeThis();
    	R.mul(RBwcs,Rmodel);
		R.mul(RAwcsinv,R);
		R.mul(RAmodelinv,R);

		//	T <-- Rmi' * ((R_A,w)' * ((T_A,w)' + T_B,w + (R_B,w * Rbo * Tom)))
    	T.mul(RBwcs,Tmodel);  			
		T.addThis(TBwcs);     			
		T.addThis(TAwcsinv);  			
		T.mul(RAwcsinv,T);   			
		T.subThis(BV.getModelTranslation());
		T.mul(RAmodelinv,T);
    }
	
	/**
	 * Rotates about pivot C, then translates: Tmodel (1,0,0), C (1,1,0), 90 degrees about z and T
	 * (0,0,2) give (2,1,2).
	 */
	public void update(CoordinateSystemState pFrame) {
		// Rotate the model center about C, then translate
		T.set(Tmodel);
		T.subThis(pFrame.C);
		T.mul(pFrame.R,T);
		T.addThis(pFrame.C);
		T.addThis(pFrame.T);
		R.mul(pFrame.R,Rmodel);
	}
	
    
    /**
     * Sphere at the origin against a box at T with half extents ext. The offset is rotated by R,
     * per-axis gaps are taken, and the largest wins: offset (5,1,0), ext (1,1,1), radius 2 give
     * gaps 2, -2, -3, so distance 2.
     */
    protected static boolean axisSeperation(Vector3f T, Matrix3f R, float radius, Vector3f ext) {
    	float env = MotionManager.getCollisionEnvelope();
        
    	v1.sub(T,new Vector3f());
        v2.mul(R,v1);
        float dist_xaxis = (float)Math.abs(v2.x) - (ext.x) - radius;
        float dist_yaxis = (float)Math.abs(v2.y) - (ext.y) - radius;
        float dist_zaxis = (float)Math.abs(v2.z) - (ext.z) - radius;

        distance = (float)Math.max(dist_xaxis,(float)Math.max(dist_yaxis,dist_zaxis));
        contactNormal.set(v2);
        contactNormal.unit();
        if (T.dot(contactNormal)>0) { contactNormal.negateThis(); }
        // True means separated by more than the envelope; callers negate it.
        return distance > env;
    }

    
	@Override
	public String toString() {
		// Any type other than OBB is labelled Sphere.
		return "(" 
				+ (isLeaf()?"Leaf-":"Node-")
				+ (isOBB()?"OBB ":"Sphere ")
				+ id 
				+ ")";
	}
    
    
	/* --------------------------------------------------------------------
	 * Shared scratch values reused across calls
	 * --------------------------------------------------------------------
	 */
	protected static float distance = Float.MAX_VALUE;
	/**
	 * Static scratch shared by every volume; results are valid only until the next overlap or
	 * distance call.
	 */
	protected static Vector3f v1 = new Vector3f();
	protected static Vector3f v2 = new Vector3f();
	protected static Vector3f contactNormal = new Vector3f();
}
