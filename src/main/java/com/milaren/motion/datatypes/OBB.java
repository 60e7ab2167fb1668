package com.milaren.motion.datatypes;

import com.milaren.motion.MotionManager;
import com.milaren.motion.templates.BVData;
import com.milaren.util.geometry.Matrix3f;
import com.milaren.util.geometry.Quat4f;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Oriented bounding box used by the bounding volume hierarchy collision
 * detection.
 */
public class OBB extends BoundingVolume
{
	private final static Logger logger = LoggerFactory.getLogger("com.milaren.motion.datatypes.OBB");
	// Shared scratch matrix for the separation axis tests
	private static Matrix3f Bf = new Matrix3f();
	// Axis of the last found separation, -1 if none
	private static int axe = -1;
	// Extension & Epsilon values
	public Vector3f ext;
	/**
	 * eps is ext widened by half the collision envelope on each axis. Overlap tests use eps, and
	 * distance tests use the bare ext.
	 */
	public Vector3f eps;
	// Default constructor
	public OBB(Vector3f T, Matrix3f R, Vector3f a)
	{
		this.ext = new Vector3f();
		this.eps = new Vector3f();
		set(T, R, a);
	}

	// Copy constructor
	public OBB(OBB box)
	{
		this.ext = new Vector3f();
		this.eps = new Vector3f();
		set(box);
	}

	// Factory constructor
	public OBB(BVData data, BoundingVolumeHierachi binode)
	{
		super(data, binode);
		this.ext = new Vector3f();
		this.eps = new Vector3f();
		set(data.T, data.R, data.ext);
	}

	@Override
	public final int getBoundingVolumeType()
	{
		return BVTYPE_OBB;
	}

	// Set according to another OBB
	private void set(OBB box)
	{
		super.setCoordinates(box);
		this.ext.set(box.ext);
		this.eps.set(box.eps);
		this.id = box.id;
	}

	// Set the parameters of the OBB
	private void set(Vector3f T, Matrix3f R, Vector3f a)
	{
		setModelCoordinates(T, R);
		this.ext.set(a);
		// Expand the box to include the collision-envelope
		float env = MotionManager.getCollisionEnvelope()/2;
		this.eps.x = a.x + env;
		this.eps.y = a.y + env;
		this.eps.z = a.z + env;
	}

	/*
	 * Methods for overlap-checking.
	 */
	@Override
	public boolean overlap(BoundingVolume BV)
	{
		// SATs treats this box's axes as the unit axes, so BV.T and BV.R are read as the other
		// box's pose in this box's frame. SATs returns true when the boxes are separated, hence
		// the negation.
		if (BV.isOBB()) return !SATs(false, this.eps, BV.T, BV.R, ((OBB) BV).eps);
		else if (BV.isSphere()) return !axisSeperation(BV.T, BV.R, BV.getRadius(), this.ext);
		else
		{
			logger.error("DEV ERROR - Unrecognized type of Bounding Volume.");
			return false;
		}
	}

	/*
	 * Checks the separation from a sphere along the 3 box axes only.
	 */
	protected float[] calculateSphereAxisSeperation(BoundingSphere BS)
	{
		float env = MotionManager.getCollisionEnvelope();
		float[] dist = new float[3];
		int[] conf = new int[3];
		// A negative value means the sphere reaches into the box's slab on that axis. With T.x =
		// 3, ext.x = 1 and radius 1.5, dist[0] = 0.5.
		dist[0] = Math.abs(this.T.x) - this.ext.x - BS.getRadius();
		conf[0] = calcDistConf(dist[0], env);
		dist[1] = Math.abs(this.T.y) - this.ext.y - BS.getRadius();
		conf[1] = calcDistConf(dist[1], env);
		dist[2] = Math.abs(this.T.z) - this.ext.z - BS.getRadius();
		conf[2] = calcDistConf(dist[2], env);
		// The largest per-axis value decides the result. The normal is only set when that value
		// lies inside the envelope band [0, env).
		distance = Math.max(dist[0], Math.max(dist[1], dist[2]));
		// Check for partial overlap with sphere!
		if (0 <= distance && distance < env)
		{
			if (distance == dist[0]) contactNormal.set(1, 0, 0);
			else if (distance == dist[1]) contactNormal.set(0, 1, 0);
			else contactNormal.set(0, 0, 1);
			contactNormal.unit();
			// Flipped so the normal points against T.
			if (this.T.dot(contactNormal) > 0) contactNormal.negateThis();
		}
		return dist;
	}

	// Sub-function for calculating distance configuration
	private int calcDistConf(float dist, float env)
	{
		// 1 = penetrating, 2 = within the envelope, 3 = apart.
		if (dist < 0) return 1;
		else if (dist < env) return 2;
		else return 3;
	}

	// Assumes the BVs overlap = to be used when colliding!
	@Override
	public float getDistance(BoundingVolume BV)
	{
		// allAxes = true runs all fifteen axes, so distance ends as the smallest positive
		// separation. It becomes -1 when no axis separates.
		if (BV.isOBB()) SATs(true, this.ext, BV.T, BV.R, ((OBB) (BV)).ext);
		else if (BV.isSphere()) axisSeperation(BV.T, BV.R, BV.getRadius(), this.ext);
		else
		{
			logger.error("DEV ERROR - Unrecognized type of Bounding Volume.");
			return Float.MAX_VALUE;
		}
		return distance;
	}

	@Override
	public void extend(BoundingVolume BV)
	{
		if (!BV.isOBB())
		{
			logger.error("DEV ERROR - Spherical Bounding Volumes not supported yet");
			return;
		}
		Vector3f C = new Vector3f(); // New box center
		Vector3f dT1 = new Vector3f(); // offset
		Vector3f dT2 = new Vector3f(); // offset
		Vector3f max = new Vector3f(); // Maximal vertex distance
		Quat4f Q1 = new Quat4f(); // Box quaternions
		Quat4f Q2 = new Quat4f();
		Matrix3f H = new Matrix3f(); // Defining rotation matrix
		// All projections are absolute values (≥ 0), so any negative start is replaced by the
		// first vertex.
		max.set(-100000.0f, -100000.0f, -100000.0f); // start below any projection
		// Declared for convenience
		Matrix3f A = getModelOrientation();
		Vector3f a = this.ext;
		Matrix3f B = BV.getModelOrientation();
		Vector3f b = ((OBB) (BV)).ext;
		Vector3f T1 = getModelTranslation();
		Vector3f T2 = BV.getModelTranslation();
		// Find bounding box center
		C.set(T1);
		C.addThis(T2);
		// The new center is the midpoint of the two centers.
		C.mul(0.5f);
		// Find offsets from bounding-box center
		dT1.set(T1);
		dT1.subThis(C);
		dT2.set(T2);
		dT2.subThis(C);
		// Find appropriate bounding box rotation as the average
		// of both box orientations
		Q1.set(A);
		Q2.set(B);
		Q1.add(Q2);
		Q1.mul(0.5f);
		// The average of the two quaternions is renormalised so that H is a proper rotation.
		Q1.unit();
		// Reinterpret the quaternion as a matrix
		H.set(Q1);
		// Test all vertexes of Box 1
		vertexTest(a.x, a.y, a.z, dT1, A, H, max);
		vertexTest(a.x, a.y, -a.z, dT1, A, H, max);
		vertexTest(a.x, -a.y, a.z, dT1, A, H, max);
		vertexTest(a.x, -a.y, -a.z, dT1, A, H, max);
		vertexTest(-a.x, a.y, a.z, dT1, A, H, max);
		vertexTest(-a.x, a.y, -a.z, dT1, A, H, max);
		vertexTest(-a.x, -a.y, a.z, dT1, A, H, max);
		vertexTest(-a.x, -a.y, -a.z, dT1, A, H, max);
		// Test all vertexes of Box 2
		vertexTest(b.x, b.y, b.z, dT2, B, H, max);
		vertexTest(b.x, b.y, -b.z, dT2, B, H, max);
		vertexTest(b.x, -b.y, b.z, dT2, B, H, max);
		vertexTest(b.x, -b.y, -b.z, dT2, B, H, max);
		vertexTest(-b.x, b.y, b.z, dT2, B, H, max);
		vertexTest(-b.x, b.y, -b.z, dT2, B, H, max);
		vertexTest(-b.x, -b.y, b.z, dT2, B, H, max);
		vertexTest(-b.x, -b.y, -b.z, dT2, B, H, max);
		// Set the new coordinates
		Rotation Rot = new Rotation();
		Rot.set(H);
		set(C, H, max); // Build the box
	}

	@Override
	public float getRadius()
	{
		// Half the box diagonal. ext = (1,2,2) gives 3.
		return (float) Math.sqrt(this.ext.x * this.ext.x + this.ext.y * this.ext.y + this.ext.z * this.ext.z);
	}

	@Override
	public float getSurface()
	{
		// The surface of the full box (2x·2y·2z). ext = (1,2,3) gives 8·(5+6) = 88.
		return 8 * (this.ext.x * (this.ext.y + this.ext.z) + this.ext.y * this.ext.z);
	}

	@Override
	public float getVolume()
	{
		// ext = (1,2,3) gives 2·4·6 = 48.
		return 8 * this.ext.x * this.ext.y * this.ext.z;
	}

	@Override
	public void scale(float scale)
	{
		if (!isLeaf());
		// eps is scaled together with ext, so the envelope padding scales too. With ext 1 and eps
		// 1.1, a scale of 2 gives eps 2.2.
		this.ext.mul(scale);
		this.eps.mul(scale);
	}

	/*
	 * Method for data-extraction
	 */
	@Override
	public BVData extractData()
	{
		BVData box = new BVData();
		box.bvtype = BVTYPE_OBB;
		box.T = new Vector3f(getModelTranslation());
		box.R = new Matrix3f();
		box.R.set(getModelOrientation());
		// eps is not exported. The factory constructor rebuilds it from ext and the envelope in
		// effect at that time.
		box.ext = new Vector3f(this.ext);
		box.name = this.toString();
		return box;
	}

	/*
	 * Helper function --> Test one vertex (and project onto axes)
	 */
	private static void vertexTest(float x, float y, float z, Vector3f dT, Matrix3f R, Matrix3f H, Vector3f max)
	{
		// Some helper vectors
		Vector3f r = new Vector3f();
		Vector3f p = new Vector3f();
		float proj;
		// Creating a point to be checked
		p.set(x, y, z);
		// This takes the corner from box-local axes into the model frame, before offsetting from
		// the new center.
		p.mul(R, p);
		p.addThis(dT); // add the offset from box-center
		// Test vertex onto the 3 orientation axes
		H.extractColumn(0, r);
		proj = Math.abs(r.dot(p)); // comparison of scalar
		if (proj > max.x) max.x = proj;
		H.extractColumn(1, r);
		proj = Math.abs(r.dot(p));
		if (proj > max.y) max.y = proj;
		H.extractColumn(2, r);
		proj = Math.abs(r.dot(p));
		if (proj > max.z) max.z = proj;
	}

	/*
	 * Extracts corners from the bounding volume
	 * @return List containing 8 vertices representing the corners of the OBB
	 */
	public List<Vector3f> extractCorners()
	{
		List<Vector3f> result = new ArrayList<Vector3f>(8);
		// Uses T and R rather than the model coordinates. The sign of z flips fastest, then y,
		// then x.
		result.add(R.mul(new Vector3f(ext.x,ext.y,ext.z)).add(T));
		result.add(R.mul(new Vector3f(ext.x,ext.y,-ext.z)).add(T));
		result.add(R.mul(new Vector3f(ext.x,-ext.y,ext.z)).add(T));
		result.add(R.mul(new Vector3f(ext.x,-ext.y,-ext.z)).add(T));
		result.add(R.mul(new Vector3f(-ext.x,ext.y,ext.z)).add(T));
		result.add(R.mul(new Vector3f(-ext.x,ext.y,-ext.z)).add(T));
		result.add(R.mul(new Vector3f(-ext.x,-ext.y,ext.z)).add(T));
		result.add(R.mul(new Vector3f(-ext.x,-ext.y,-ext.z)).add(T));
		return result;
	}

	/*
	 * Method used to define Separation Axis Test (SAT)
	 */
	private static boolean SATTest(int testAxe, // Axe number to be tested
			float center, // Distance between boxes
			float halfwidth, // Half-width projection of a and b
			boolean allAxes, // false: exit on first separation, true: test all axes
			// Box and orientation matrices
			Vector3f T, Matrix3f B)
	{
		// The axis separates when the distance between centers exceeds the summed projected
		// half-widths.
		if (center > halfwidth)
		{
			// In early-exit mode this returns on the first separation. Otherwise the method always
			// returns false and only records the smallest separation.
			if (allAxes == false) return true;
			// Local variables for describing the seperation axis
			Vector3f n = new Vector3f();
			switch (testAxe)
			{
				case 1:
					// Testing for seperation along Ax
					n.set(1, 0, 0);
					break;
				case 2:
					// Testing for seperation along Ay
					n.set(0, 1, 0);
					break;
				case 3:
					// Testing for seperation along Az
					n.set(0, 0, 1);
					break;
				case 4:
					// Testing for seperation along Bx
					B.extractColumn(0, n);
					break;
				case 5:
					// Testing for seperation along By
					B.extractColumn(1, n);
					break;
				case 6:
					// Testing for seperation along Bz
					B.extractColumn(2, n);
					break;
				case 7:
					// Axes 7-15 are the cross products of this box's unit axes with B's columns,
					// so they are not unit length.
					v1.set(1, 0, 0);
					B.extractColumn(0, v2);
					n.cross(v1, v2);
					break;
				case 8:
					v1.set(1, 0, 0);
					B.extractColumn(1, v2);
					n.cross(v1, v2);
					break;
				case 9:
					v1.set(1, 0, 0);
					B.extractColumn(2, v2);
					n.cross(v1, v2);
					break;
				case 10:
					v1.set(0, 1, 0);
					B.extractColumn(0, v2);
					n.cross(v1, v2);
					break;
				case 11:
					v1.set(0, 1, 0);
					B.extractColumn(1, v2);
					n.cross(v1, v2);
					break;
				case 12:
					v1.set(0, 1, 0);
					B.extractColumn(2, v2);
					n.cross(v1, v2);
					break;
				case 13:
					v1.set(0, 0, 1);
					B.extractColumn(0, v2);
					n.cross(v1, v2);
					break;
				case 14:
					v1.set(0, 0, 1);
					B.extractColumn(1, v2);
					n.cross(v1, v2);
					break;
				case 15:
					v1.set(0, 0, 1);
					B.extractColumn(2, v2);
					n.cross(v1, v2);
					break;
				default:
					// For an unknown axis n stays zero, and the division below yields a non-finite
					// value that never replaces distance.
					logger.error("Error in OBB.SATTest, no such axe exist?");
			}
			// Normalize the separation by the axis length
			float l = n.length();
			// Update collision point if this is less than last
			float separation = (center - halfwidth) / l;
			// The division by l turns the raw gap into a true distance. A raw gap of 0.2 on an
			// axis of length 0.5 gives 0.4.
			if (separation < distance)
			{
				distance = separation;
				axe = testAxe;
				contactNormal.set(n);
				contactNormal.unit();
				if (T.dot(contactNormal) > 0) contactNormal.negateThis();
			}
		}
		return false;
	}

	/*
	 * Method for Seperation axis testing between two OBBs
	 */
	private static boolean SATs(boolean allAxes, // Flag for early exit of
			// axes-test
			// Box extensions and epsilons
			// and given relative translation and orientation
			Vector3f a, Vector3f T, Matrix3f B, Vector3f b)
	{
		float eps = (float) 1E-6; // Absolute allowed error tolerance -
		// simple approach
		float center, halfwidth;
		axe = -1;
		// Both values are reset per call, so a result only reflects the latest pair tested.
		distance = Float.MAX_VALUE;
		// Bf[i,j] = abs(B[i,j]) + eps
		Bf.m00 = Math.abs(B.m00) + eps;
		Bf.m01 = Math.abs(B.m01) + eps;
		Bf.m02 = Math.abs(B.m02) + eps;
		Bf.m10 = Math.abs(B.m10) + eps;
		Bf.m11 = Math.abs(B.m11) + eps;
		Bf.m12 = Math.abs(B.m12) + eps;
		Bf.m20 = Math.abs(B.m20) + eps;
		Bf.m21 = Math.abs(B.m21) + eps;
		Bf.m22 = Math.abs(B.m22) + eps;
		// Start testing for seperation of all fifteen seperation axes,
		// in sequence of:
		// Ax , Ay , Az , Bx , By , Bz ,
		// Ax x Bx , Ax x By , Ax x Bz ,
		// Ay x Bx , Ay x By , Ay x Bz ,
		// Az x Bx , Az x By , Az x Bz ,
		// Test Ax
		center = Math.abs(T.x);
		halfwidth = a.x + Bf.m00 * b.x + Bf.m01 * b.y + Bf.m02 * b.z;
		if (SATTest(1, center, halfwidth, allAxes, T, B)) return true;
		// Test Ay
		center = Math.abs(T.y);
		halfwidth = a.y + Bf.m10 * b.x + Bf.m11 * b.y + Bf.m12 * b.z;
		if (SATTest(2, center, halfwidth, allAxes, T, B)) return true;
		// Test Az
		center = Math.abs(T.z);
		halfwidth = a.z + Bf.m20 * b.x + Bf.m21 * b.y + Bf.m22 * b.z;
		if (SATTest(3, center, halfwidth, allAxes, T, B)) return true;
		// Test Bx
		center = Math.abs(B.dotColumn(0, T));
		halfwidth = b.x + Bf.dotColumn(0, a);
		if (SATTest(4, center, halfwidth, allAxes, T, B)) return true;
		// Test By
		center = Math.abs(B.dotColumn(1, T));
		halfwidth = b.y + Bf.dotColumn(1, a);
		if (SATTest(5, center, halfwidth, allAxes, T, B)) return true;
		// Test Bz
		center = Math.abs(B.dotColumn(2, T));
		halfwidth = b.z + Bf.dotColumn(2, a);
		if (SATTest(6, center, halfwidth, allAxes, T, B)) return true;
		// Test Ax x Bx
		center = Math.abs(T.z * B.m10 - T.y * B.m20);
		halfwidth = a.y * Bf.m20 + a.z * Bf.m10 + b.y * Bf.m02 + b.z * Bf.m01;
		if (SATTest(7, center, halfwidth, allAxes, T, B)) return true;
		// Test Ax x By
		center = Math.abs(T.z * B.m11 - T.y * B.m21);
		halfwidth = a.y * Bf.m21 + a.z * Bf.m11 + b.z * Bf.m00 + b.x * Bf.m02;
		if (SATTest(8, center, halfwidth, allAxes, T, B)) return true;
		// Test Ax x Bz
		center = Math.abs(T.z * B.m12 - T.y * B.m22);
		halfwidth = a.y * Bf.m22 + a.z * Bf.m12 + b.x * Bf.m01 + b.y * Bf.m00;
		if (SATTest(9, center, halfwidth, allAxes, T, B)) return true;
		// Test Ay x Bx
		center = Math.abs(T.x * B.m20 - T.z * B.m00);
		halfwidth = a.z * Bf.m00 + a.x * Bf.m20 + b.y * Bf.m12 + b.z * Bf.m11;
		if (SATTest(10, center, halfwidth, allAxes, T, B)) return true;
		// Test Ay x By
		center = Math.abs(T.x * B.m21 - T.z * B.m01);
		halfwidth = a.z * Bf.m01 + a.x * Bf.m21 + b.z * Bf.m10 + b.x * Bf.m12;
		if (SATTest(11, center, halfwidth, allAxes, T, B)) return true;
		// Test Ay x Bz
		center = Math.abs(T.x * B.m22 - T.z * B.m02);
		halfwidth = a.z * Bf.m02 + a.x * Bf.m22 + b.x * Bf.m11 + b.y * Bf.m10;
		if (SATTest(12, center, halfwidth, allAxes, T, B)) return true;
		// Test Az x Bx
		center = Math.abs(T.y * B.m00 - T.x * B.m10);
		halfwidth = a.x * Bf.m10 + a.y * Bf.m00 + b.y * Bf.m22 + b.z * Bf.m21;
		if (SATTest(13, center, halfwidth, allAxes, T, B)) return true;
		// Test Az x By
		center = Math.abs(T.y * B.m01 - T.x * B.m11);
		halfwidth = a.x * Bf.m11 + a.y * Bf.m01 + b.z * Bf.m20 + b.x * Bf.m22;
		if (SATTest(14, center, halfwidth, allAxes, T, B)) return true;
		// Test Az x Bz
		center = Math.abs(T.y * B.m02 - T.x * B.m12);
		halfwidth = a.x * Bf.m12 + a.y * Bf.m02 + b.x * Bf.m21 + b.y * Bf.m20;
		if (SATTest(15, center, halfwidth, allAxes, T, B)) return true;
		// No separating axis found
		if (axe == -1) distance = -1;
		// True if any axis separates the boxes
		return (axe != -1);
	}
} // OBB
