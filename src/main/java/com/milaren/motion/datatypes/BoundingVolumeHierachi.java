package com.milaren.motion.datatypes;

import com.milaren.motion.MotionManager;
import com.milaren.motion.templates.BVData;
import com.milaren.motion.templates.BVHData;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.Matrix3f;
import com.milaren.util.geometry.Vector3f;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bounding Volume Hierarchi
 */
public class BoundingVolumeHierachi {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.motion.datatypes.BoundingVolumeHierachi");
	
	/**
	 * volumes[0] is the root; the child indices of each volume point into this array.
	 */
	public BoundingVolume[] volumes = null;
	/**
	 * Slot i holds the subzone whose zoneindex is i; the array must be allocated before
	 * addSubZone.
	 */
	public BoundingVolumeHierachi[] subzones = null;
	public int count = 0;
	public int zoneindex = 0;
	
	private ZoneOwner zoneowner = null;
	
	public GeoUnit owner = null;
	
	public BoundingVolumeHierachi(BVHData data, GeoUnit owner) {
		this.owner = owner;
		
		count = data.count;
		zoneindex = data.zoneindex;
		
		volumes = new BoundingVolume[count];
		// Unsupported types leave null entries.
		for (int i=0;i<count;i++) {
			volumes[i] = createBV(data.volumes[i]);
		}
	}
	
	
	public void addSubZone(BoundingVolumeHierachi bvh) {
		if (subzones == null) { 
			logger.error("subzones not initialized by GeoUnit as expected");
			return; 
		}
		
		// Errors are only logged; on a duplicate zoneindex the first subzone stays.
		if (subzones.length < bvh.zoneindex + 1) {
			logger.error("mismatch in number of zones"); 
			return ;
		}
		
		if (subzones[bvh.zoneindex]!=null) { 
			logger.error("two bvhs defined with same zoneindex and same index");
			return; 
		}
		
		subzones[bvh.zoneindex] = bvh;
	}
	
	
	public void setZoneOwner(ZoneOwner zone, int zindex) {
		// Only this zone and its direct subzones are searched; an unknown index is ignored.
		if (zindex == zoneindex) {
			setZoneOwner(zone); 
		} else {
			if ( (subzones != null) && (subzones.length>zindex) && (subzones[zindex]!=null) ) {
				subzones[zindex].setZoneOwner(zone);			
			}
		}
	}
	
	
	public void setZoneOwner(ZoneOwner zone) {
		zoneowner = zone;
	}
	
	
	private BoundingVolume createBV(BVData bvdata) {
		switch(bvdata.bvtype) {
		case BoundingVolume.BVTYPE_OBB:
			return new OBB(bvdata, this);
		case BoundingVolume.BVTYPE_SPHERE:
			return new BoundingSphere(bvdata, this);
		default:
			logger.error("encountered an unsupported boundingvolume type : {}",bvdata);
			return null;			
		}
	}
	
	
	/**
	 * Performs collision check between this bvh with all bvh's of the given zone.
	 * @param TAwcs 	-- translation of coordinate system of A
	 * @param RAwcs 	-- rotation of coordinate system of A
	 * @param BVH 		-- the other BVH we check collision with
	 * @param TBwcs 	-- translation of coordinate system of B
	 * @param RBwcs 	-- rotation of coordinate system of B
	 * @param collisionResults -- receives the contact normals (WCS) of touching leaves
	 * @return 
	 *  =1  separated
	 *  =2  collision or touch allowed by the zone owner
	 *  =4  touching
	 *  =8  collision
	 */
	public int collision(Vector3f TAwcs, Matrix3f RAwcs, 
						  BoundingVolumeHierachi BVH,
						  Vector3f TBwcs, Matrix3f RBwcs,
						  Collection<Vector3f> collisionResults) {
		// true lets this call also pair with BVH's subzones.
		return collision(TAwcs, RAwcs, BVH, TBwcs, RBwcs, collisionResults, true);
	}
	
	private int collision(Vector3f TAwcs, Matrix3f RAwcs, 
						  BoundingVolumeHierachi BVH,
						  Vector3f TBwcs, Matrix3f RBwcs,
						  Collection<Vector3f> collisionResults,
						  boolean descendOther) {
		int state = 1;
		
		// (we need this inversed)
	    Matrix3f RAwcsinv = new Matrix3f(RAwcs);
		RAwcsinv.transposeThis();	
		Vector3f TAwcsinv = new Vector3f(TAwcs);
	    TAwcsinv.negateThis();
	    
	    // Check if we should perform the collision checking on these two zones.
	    // This zone's owner decides if present, otherwise the other zone's owner.
	    // 	0	(invalid)
	    // 	1	full collision check
	    // 	2	uncollision check
	    //  3	no action
	    int checkmode = 1;
	    // When only the other zone has an owner, the ids and zone index are swapped so that owner
	    // sees itself first.
	    if ( zoneowner != null ) { 
	    	checkmode = zoneowner.preCollisionCheck(BVH.zoneowner, owner.ID, BVH.owner.ID, BVH.zoneindex);
	    } else if ( BVH.zoneowner != null ) {
	    	checkmode = BVH.zoneowner.preCollisionCheck(null, BVH.owner.ID, owner.ID, zoneindex);
 	    }
	    
	    state = collisionBVs(TAwcsinv, RAwcsinv,
	    					 RAwcs,      // for collision normal intoWCS
	    					 BVH,
		    				 TBwcs, RBwcs, 
		    				 checkmode, collisionResults);
	    
	       // ------------------------------------------------------------------------
	       // Callback on results -- THIS CALLBACK IS FOR ZONES ONLY
	       // ------------------------------------------------------------------------
	       switch(state) {
				case 1:
					// Mode 2 can only come from one of the owners, so BVH.zoneowner is set
					// whenever zoneowner is null here.
					if (checkmode == 2) {
						if (zoneowner != null) {
							zoneowner.onZoneUncollision(BVH.zoneowner, owner.ID, BVH.owner.ID, BVH.zoneindex);
						} else {
							BVH.zoneowner.onZoneUncollision(zoneowner, BVH.owner.ID, owner.ID, zoneindex);
						}
					}
					break;				
				case 4:
					// Only this zone's owner may allow a touch; otherwise the state stays 4.
					if (zoneowner != null) {
						boolean allow = zoneowner.onZoneTouch(BVH.zoneowner, owner.ID, BVH.owner.ID, BVH.zoneindex);
						if (allow) { state = 2; }
					}
					break;
				case 8:
					// With no owner the collision stays 8; mode 3 never reaches here, because
					// collisionBVs returns 1 for it.
					if (checkmode == 1) {
						boolean allow = false;
						if ( zoneowner != null ) {
							allow = zoneowner.onZoneCollision(BVH.zoneowner, owner.ID, BVH.owner.ID, BVH.zoneindex);
					    } else if (BVH.zoneowner != null ) {
					    	allow = BVH.zoneowner.onZoneCollision(zoneowner, BVH.owner.ID, owner.ID, zoneindex);
					    } else {
					    	allow = false;
					    }
						if (allow) { state = 2; }
					} else {
						// uncollision -- simply allow the action since we check only for position validity			
						state = 2;
					}
					break;
				default:
					logger.error("DEV - unexpected state : {}",state);
			}
		
		// ------------------------------------------------------------------------
		// Recursive call on descendants	
		// ------------------------------------------------------------------------
		int zonestate = 1;
		if (subzones!=null) {
			for (BoundingVolumeHierachi subzone : subzones) {
				if (subzone != null) {
					// false keeps a subzone from pairing with BVH's subzones; the loop below
					// covers those from this zone.
					zonestate = subzone.collision(TAwcs, RAwcs, BVH, TBwcs, RBwcs, collisionResults, false);
					// States rank 1 < 2 < 4 < 8; the worst is kept, and 8 ends the search.
					if (zonestate > state) {
						state = zonestate;
						if (state==8) { return state; }						
					}
				}
			}
		}
		
		if (descendOther && BVH.subzones!=null) {
			for (BoundingVolumeHierachi subzone : BVH.subzones) {
				if (subzone != null) {
					zonestate = collision(TAwcs, RAwcs, subzone, TBwcs, RBwcs, collisionResults);
					if (zonestate > state) {
						state = zonestate;
						if (state==8) { return state; }
					}
				}
			}
		}
		
		return state;
	}
	
	
	/*
	 * Traverses both hierarchies pairwise.
	 * return
	 *   =1  separated
	 *   =4  leaves touching
	 *   =8  leaves penetrating
	 */
	private int collisionBVs(Vector3f TAwcsinv, Matrix3f RAwcsinv,
							  Matrix3f RAwcs,
							  BoundingVolumeHierachi BVH,
							  Vector3f TBwcs, Matrix3f RBwcs,
							  int checkmode, Collection<Vector3f> collisionResults) {
		
		// no check requested: report separated
		if ( checkmode == 3 ) {
			// This also skips all callbacks, which fire for state 1 only in mode 2.
			return 1;
		}
		
		BoundingVolume A=null, B=null; //collision pair
		
		int state = 1;
		
		Deque<BoundingVolume> comparisons = new ArrayDeque<BoundingVolume>();
		// Both hierarchies need at least a root. Pairs are pushed A then B and popped B then A, so
		// the push order must stay matched.
		comparisons.push(volumes[0]); // parent first
		comparisons.push(BVH.volumes[0]);
		
        // process all BV pairs
		while (!comparisons.isEmpty()) {
			
    		B = comparisons.pop();
    		// B is re-posed into A's frame on every pop, because the same B can be paired with
    		// several A's.
    		A = comparisons.pop();
    		
    		// move BV B we are going to test to frame A
    		B.update(TAwcsinv, RAwcsinv,
    				 TBwcs, RBwcs,
    				 A);
    		
    		// Check if collision pair overlap
    		if (A.overlap(B)) {    			
    			
    			if ((A.isLeaf())&&(B.isLeaf())) {
    				// A touch does not stop the traversal, so further touching leaves keep adding
    				// normals.
    				state = collisionLeaves(A, B, RAwcs, collisionResults);
    				if (state ==  8) {
    					if (checkmode != 1)
    						logger.trace(DebugController.MARK,"collisionBVs: Leaves overlapped but in uncollision-mode");

    					return state;
    				}
    				
					if (state == 2) {
						return state;
					}
    			}
    			
    			// ------------------------------------
    			// descend
    			// ------------------------------------
    			else {
    				if ( A.descend(B) ) {
        				logger.trace(DebugController.MARK,"collision: descend to A's children");
						// Children are the inclusive range firstChild..lastChild of this.volumes;
						// B's children index BVH.volumes.
						for (int i = (A).firstChild; i <= (A).lastChild; i++) {
							comparisons.push(volumes[i]);
							comparisons.push(B);
						}
    				} else {
        				logger.trace(DebugController.MARK,"collision: descend to B's children");
						for (int i = (B).firstChild; i <=(B).lastChild; i++) {
							comparisons.push(A);
							comparisons.push(BVH.volumes[i]);
						}
    				}
    			}
    		} 
    		// -------------------------------
    		// separated
    		// -------------------------------
    		else { 
    			continue; 
    		}
		} // while Collision Queue not empty
		
		return state;
	}
	
	/**
	 * 
	 * @param A		-- leaf bv A
	 * @param B		-- leaf bv B
	 * @param RAwcs -- rotation of bvA to WCS (this will reside in contactNormal)
	 * @param collisionResults
	 * @return
	 *  =1  separated
	 *  =4  touching, contact normal added to collisionResults
	 *  =8  penetrating
	 */
	private int collisionLeaves(BoundingVolume A, BoundingVolume B,
								Matrix3f RAwcs,
								Collection<Vector3f> collisionResults) {
		// Calculate distance between the bvs
		float dist = A.getDistance(B);
		// Penetration is tested first because, with a positive envelope, a negative distance would
		// also count as touching.
		if ( penetration(dist) ) {
			return 8;
		} 

		// ------------------------------------
		// touch (security envelope)
		// ------------------------------------
		else if ( touching(dist) ) {			
			// log contact info			
			Vector3f normal = A.getContactNormal(B);
        	Matrix3f RAintowcs = new Matrix3f();

			// The normal is in A's model frame; RAwcs times A's model rotation takes it into WCS.
			RAintowcs.mul(RAwcs,A.getModelOrientation());
			normal.mul(RAintowcs, normal); // normal into WCS
        	// Results accumulate; this method never clears the collection.
        	collisionResults.add(normal);
        	return 4;
		}
		
		return 1;
	}

	
	private boolean touching(float dist) {
		// Touching means 0 <= dist < envelope: with envelope 0.1, 0.05 gives 4, -0.01 gives 8 and
		// 0.2 gives 1.
		return (dist < MotionManager.getCollisionEnvelope());
	}
	
	private boolean penetration(float dist) {
		return (dist < 0);
	}
	
	
	/**
	 * Returns a new list with the data of the bounding volumes of this model.
	 * 
	 * @param flag			bit 1 roots, bit 2 nodes, bit 4 leaves
	 * @param index			zone index, -1 for all zones
	 * @return
	 */
	public List<BVData> getBoundingVolumes(int flag, int index) {
		if (index!=0) { logger.trace(DebugController.TEST,"not on the default zone : {}",owner); }
		
		// All zones: this zone's volumes come first, then the subzones in index order.
		if (index==-1) {
			// add all zones
			List<BVData> result = getBoundingVolumes(flag);
			if (subzones!=null) {
				for (BoundingVolumeHierachi subzone : subzones) {
					if (subzone != null) {
						result.addAll(subzone.getBoundingVolumes(flag));
					}
				}
			}
			return result;
		} else if (index == zoneindex) {
			// add the wanted zone
			return getBoundingVolumes(flag);
		} else if ((subzones!=null)&&(subzones.length>index)&&(subzones[index]!=null)) {
			return subzones[index].getBoundingVolumes(flag);
		} else {
			// This empty list is immutable, unlike the other results.
			return Collections.emptyList();
		}		
	}
	
	private List<BVData> getBoundingVolumes(int flag) {
		List<BVData> result = new ArrayList<BVData>();
		for (int i=0;i<count;i++) {
			BoundingVolume bv = volumes[i];
			boolean addbox = false;
			// Bits are 1 for the root (index 0), 2 for non-root nodes and 4 for leaves. A root
			// that is a leaf matches 1 and 4 but is added once; flag 5 gives the root plus the
			// leaves.
			if ( (bv).isLeaf() && (flag & 4)!=0) {
				addbox = true;
			}
			if ( (!(bv).isLeaf()) && i!=0 && (flag & 2)!=0) {
				addbox = true;
			}
			if ( i==0 && (flag & 1)!=0) {
				addbox = true;
			}
			
			if (addbox) {
				BVData box = bv.extractData();
				result.add(box);
			}
		}
		return result;
	}
}
