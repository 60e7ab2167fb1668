/*
 * Detects overlaps between moved component trees and placed ones, dispatching collision() to a
 * strategy chosen by an algorithm code. Each strategy hands component pairs to the pair's
 * bounding-volume hierarchy test, reusing shared transform scratch fields and a shared results
 * list. Pair results are combined so that PENETRATION outranks TOUCHING, which outranks
 * SEPARATION. A logic bit mask picks the pair families to check, and notifyCollision records the
 * ids of a touching or penetrating pair for the getters. The grid strategy keeps components in a
 * spatial hash that persists across calls.
 */
package com.milaren.motion;

import com.milaren.motion.datatypes.GeoUnit;
import com.milaren.motion.datatypes.Triplet;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.Matrix3f;
import com.milaren.util.geometry.Vector3f;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollisionManager {
	
	private final static Logger logger = LoggerFactory.getLogger(CollisionManager.class.getName());
	
	/**
	 * Bits of the logic mask given to collision(); they can be ORed, NONE overrides the rest, and
	 * ALL_CT (24) selects both own-tree and other-tree pairs.
	 */
	public static final int NONE		= 1;
	public static final int AFFECTED	= 2;
	public static final int PLACED		= 4;
	public static final int OTHER_CT	= 8;
	public static final int OWN_CT		= 16;
	public static final int ALL_CT		= OTHER_CT | OWN_CT;
	
	/**
	 * collision() itself returns only SEPARATION, TOUCHING or PENETRATION; ERROR or ALLOWEDOVERLAP
	 * from a pair test leave the running state unchanged.
	 */
	public static final int ERROR= 0;
	public static final int SEPARATION= 1;
	public static final int TOUCHING= 4;
	public static final int PENETRATION= 8;
	public static final int ALLOWEDOVERLAP= 2;
	
	/**
	 * setAlgorithm accepts any value from 0 to 4; values matching no case in collision() (0 or 3)
	 * make it return SEPARATION without testing.
	 */
	public static final int NO_ALGORITHM				= 0;
	public static final int ALL_PAIR_ALGORITHM			= 1;
	public static final int COMPONENT_TREE_ALGORITHM	= 2;
	public static final int GRID_ALGORITHM				= 4;
	
	public static final int DEFAULT_ALGORITHM			= ALL_PAIR_ALGORITHM;
	
	// attributes for grid algorithm
	
	private final Map<Triplet, List<GeoUnit>> grid= new HashMap<Triplet, List<GeoUnit>>();
	/**
	 * Edge length of one cell in the spatial hash held by grid, which maps cell coordinates to the
	 * components whose bounding box covers that cell; entries persist between gridAlgorithm calls.
	 */
	private static final float CELLSIZE= 2.0f;
	
	// attributes for all component algorithms
	
	private final List<Vector3f> results= new ArrayList<Vector3f>();
	
	/**
	 * Per-pair scratch copies of world transforms, overwritten for every pair along with the
	 * shared results list, so one instance cannot run two checks at once; results is cleared at
	 * the start of each strategy run.
	 */
	private final Vector3f		TAwcs= new Vector3f();
	private final Vector3f		TBwcs= new Vector3f();
	private final Matrix3f		RAwcs= new Matrix3f();
	private final Matrix3f		RBwcs= new Matrix3f();
	
	/**
	 * Transposed rotation and negated translation of A, passed to the bounding-volume update in
	 * componentTreeComparison.
	 */
	private final Vector3f		TAwcsinv= new Vector3f();
	private final Matrix3f		RAwcsinv= new Matrix3f();
	
	private int algorithm= DEFAULT_ALGORITHM;
	/**
	 * Holds the code that enableCollision(true) restores. It starts equal to DEFAULT_ALGORITHM, so
	 * after setAlgorithm(4) with no disable in between, enableCollision(true) sets the code back
	 * to 1.
	 */
	private int oldAlgorithm= algorithm;
	
	// variables for collecting statistics
    
    private int		CBVs= 0;
    /**
     * Counters for the trace line in writeStats; allPairAlgorithm and gridAlgorithm reset only
     * BVHs.
     */
    private int		PRUNE= 0;
    private int		BVHs= 0;
    private int		COMPs= 0;

	// variables for notifying about collisions
	
    private boolean lastMoveCollided;
    /**
     * Written only by notifyCollision, together with lastMoveCollided.
     */
    private String collisionConflictComponentAID;
    private String collisionConflictComponentBID;

	public CollisionManager() {
	}
	
	public void setAlgorithm(int n) {
		if (n < NO_ALGORITHM || n > GRID_ALGORITHM) {
			logger.error("index out of bound : {}", n);
			return;
		}
		this.algorithm= n;
	}

    public int getAlgorithm() {
        return this.algorithm;
    }

	
	/**
	 * A second disable returns early, so the code saved by the first disable is kept.
	 */
	void enableCollision(boolean flag) {
		if (flag) {
			this.algorithm= this.oldAlgorithm;
		} else {
			if (this.algorithm == NO_ALGORITHM)
				return;				// return because collision isn't enabled
			this.oldAlgorithm= this.algorithm;
			this.algorithm= NO_ALGORITHM;
		}
	}
	
	/**
	 * Resets the counters after logging so the next run counts from zero.
	 */
	private void writeStats() {
        logger.trace(DebugController.MARK, "STATS", "writeStats - COMPs="+COMPs+" CBVs="+CBVs+" PRUNE="+PRUNE+" BVHs="+BVHs);
        CBVs=0;
        PRUNE=0;
        BVHs= 0;
        COMPs=0;
    }

	public int collision(List<GeoUnit> affected, List<GeoUnit> placed, int logic) {
	    // Clears the previous conflict first, so a run that finds nothing reports no collision.
	    this.notifyCollision(null, null);
		switch(this.algorithm) {
			case ALL_PAIR_ALGORITHM:
				return this.allPairAlgorithm(affected, placed, logic);
			case COMPONENT_TREE_ALGORITHM:
				return this.componentTreeAlgorithm(affected, placed, logic);
			case GRID_ALGORITHM:
				// Only affected trees are inserted; placed components are seen only if earlier
				// grid runs left them in the grid.
				return this.gridAlgorithm(affected, logic);
			default:
				return SEPARATION;
		}
	}

	private void notifyCollision(GeoUnit A, GeoUnit B) {
        if (A!=null && B!=null) {
            this.lastMoveCollided= true;
            this.collisionConflictComponentAID=A.ID;
            this.collisionConflictComponentBID=B.ID;
        } else {
            this.lastMoveCollided= false;
            this.collisionConflictComponentAID=null;
            this.collisionConflictComponentBID=null;
        }
	}

    /**
     * Depth-first, parent before children; a node is collected when enabled and holding a
     * hierarchy array, and children are visited regardless, so enabled children of a disabled
     * parent are still collected.
     */
    public void extractComponentList(GeoUnit tree, List<GeoUnit> comList) {
        if (tree.enabled && tree.BVHs != null)
            comList.add(tree);
        for (GeoUnit each: tree.children()) {
            extractComponentList(each, comList);
        }        
    }

    private int componentTreeAlgorithm(List<GeoUnit> affected, List<GeoUnit> placed, int logic) {

		logger.trace(DebugController.MARK, "componentTreeAlgorithm: invoked");
	    
		GeoUnit T, Tprime;
		
		CBVs= 0;
	    PRUNE= 0;
	    BVHs= 0;
	    COMPs= 0;
	    
	    this.results.clear();

		int state= SEPARATION;
		
		// NONE overrides the other bits: logic 1|2 still returns SEPARATION.
		if ((logic & NONE) == NONE || affected.isEmpty()) {
			logger.trace(DebugController.MARK, "componentTreeAlgorithm: No need to perform collision detection");
			writeStats();
			return SEPARATION;
		}

		// The j > i loop tests each pair once and never a tree against itself; 3 affected trees
		// give (0,1), (0,2) and (1,2).
		if ((logic & AFFECTED) == AFFECTED) {
			for (int i= 0; i < affected.size(); i++) {
				T= affected.get(i);
				for (int j= i + 1; j < affected.size(); j++) {
					Tprime= affected.get(j);
					int test= componentTreeComparison(T, Tprime, logic);
					if (test == PENETRATION) {
						writeStats();
						return PENETRATION;
					}
					if (test == TOUCHING) {
						state= TOUCHING;
					}
				}
			}
		}

		// The identity check skips a tree that appears in both lists.
		if ((logic & PLACED) == PLACED) {
			for (Object element : affected) {
				T= (GeoUnit) element;
				for (Object element2 : placed) {
					Tprime= (GeoUnit) element2;
					if (T != Tprime) {
						int test= componentTreeComparison(T, Tprime, logic);
						if (test == PENETRATION) {
							writeStats();
							return PENETRATION;
						}
						if (test == TOUCHING) {
							state= TOUCHING;
						}
					}
				}
			}
		}

        writeStats();
		return state;
	}
	
	/***
	 * Performs collision detection considering overlapping between each pair of component in the given component lists.
	 * @param affected Children of the trees which has been affected
	 * @param placed Children of the trees which have been not affected yet
     * @return Collision state
	 */
	private int allPairAlgorithm(List<GeoUnit> affected, List<GeoUnit> placed, int logic) {
		GeoUnit	A, B;

		this.BVHs= 0;
	    
	    this.results.clear();

		int state= SEPARATION;
		
		if ((logic & NONE) == NONE || affected.isEmpty()) {
			return SEPARATION;
		}

        // Flattening both lists into components lets every affected component be tested directly
        // against every placed one without pruning; only the NONE and ownership bits matter here,
        // so affected components are not tested against each other.
        List<GeoUnit> affectedComList = new ArrayList<GeoUnit>();
        for (GeoUnit tree: affected) {
            extractComponentList(tree, affectedComList);
        }
        List<GeoUnit> placedComList = new ArrayList<GeoUnit>();
        for (GeoUnit tree: placed) {
            extractComponentList(tree, placedComList);
        }

        // Check each pair of components:
        for (GeoUnit comA: affectedComList) {
            for (GeoUnit comB: placedComList) {

                boolean all = (logic & ALL_CT) == ALL_CT;
                boolean other = (logic & OTHER_CT) == OTHER_CT;
                boolean own = (logic & OWN_CT) == OWN_CT; 
    
                // With logic 8 only pairs from different trees pass, with 16 only same-tree pairs,
                // with 24 both; with neither bit set no pair is tested and the result is
                // SEPARATION.
                boolean logicConstraint = all || (other && !comA.sameTree(comB)) || (own && comA.sameTree(comB));
                if (comA != comB && logicConstraint) {
                    A = comA;
                    TAwcs.set(A.Twcs);
                    RAwcs.set(A.Rwcs);
                    B = comB;
                    TBwcs.set(B.Twcs);
                    RBwcs.set(B.Rwcs);
    
                    RAwcsinv.set(RAwcs);
                    RAwcsinv.transposeThis();
                    TAwcsinv.set(TAwcs);
                    TAwcsinv.negateThis();
    
                    BVHs++;
                    
                    // Each side uses its currently selected hierarchy, BVHs[BVHindex].
                    int test= A.BVHs[A.BVHindex].collision(TAwcs, RAwcs, B.BVHs[B.BVHindex], TBwcs, RBwcs, this.results);
                    // Stops at the first penetration since nothing outranks it; touching is
                    // recorded and the scan goes on.
                    if (test == PENETRATION) {
                        this.notifyCollision(A, B);
                        state= PENETRATION;
                        return state;
                    }
                    if (test == TOUCHING) {
                        this.notifyCollision(A, B);
                        state= TOUCHING;
                    }
                }
            }
        }

		return state;
	}

	private int componentTreeComparison(GeoUnit tree1, GeoUnit tree2, int logic) {
		GeoUnit	A, B;

        // Pairs are stored as two consecutive pushes, A then B, so each pop takes B first to keep
        // them matched.
        Stack<GeoUnit> Q= new Stack<GeoUnit>();

		int	state= SEPARATION;

        if (tree1 == tree2) {
            logger.trace(DebugController.MARK, "The two trees are identical");
            return SEPARATION;
        }
        
        
        A= tree1;	B= tree2;
        // The two conditions exclude each other, so at most one pushes; with neither bit set the
        // stack stays empty and SEPARATION is returned.
        if ( ((logic & OTHER_CT) == OTHER_CT) && !A.sameTree(B)) {
            Q.push(A); Q.push(B);
        }
        if ( ((logic & OWN_CT) == OWN_CT) && A.sameTree(B)) {
            Q.push(A); Q.push(B);
        }


        while (!Q.isEmpty()) {
			
			B= Q.pop();	A= Q.pop();
			
			// Descending within one tree can pair a node with itself, for example a parent against
			// its own child expands into (child, child).
			if (A == B) continue;
			
			COMPs++;
			
			// Disabled nodes skip the test but are still expanded below, so their enabled
			// descendants can collide.
			if (A.enabled && B.enabled) {
				TAwcs.set(A.Twcs);
				RAwcs.set(A.Rwcs);
				TBwcs.set(B.Twcs);
				RBwcs.set(B.Rwcs);

				RAwcsinv.set(RAwcs);
				RAwcsinv.transposeThis();
				TAwcsinv.set(TAwcs);
				TAwcsinv.negateThis();
				
				if (!A.ignoreBV && !B.ignoreBV) {
					CBVs++;
					// Recomputes B's bounding volume from A's inverse transform and B's world
					// transform before the overlap check.
					B.BV.update(TAwcsinv, RAwcsinv, TBwcs, RBwcs, A.BV);
					if (!A.BV.overlap(B.BV)) {	// if the bounding boxes don't overlap
						PRUNE++;				// it is enough to prevent further checking
						// Skipping here also skips expanding children, so a whole subtree pair is
						// pruned at once.
						continue;
					}
				}
				
				BVHs++;
				
				int test= A.BVHs[A.BVHindex].collision(TAwcs, RAwcs, B.BVHs[B.BVHindex], TBwcs, RBwcs, this.results);
				if (test == PENETRATION) {
				    this.notifyCollision(A, B);
				    return PENETRATION;
				}
				if (test == TOUCHING) {
				    this.notifyCollision(A, B);
					state= TOUCHING;
				}
				
			}
			
			// Both sides refine one level per step by queuing (childA, B) and (A, childB); inner
			// nodes and enabled leaves are queued, and disabled leaves are dropped.
			if (!A.isLeaf()) {
				for (GeoUnit childA: A.children()) {
				    if(!childA.isLeaf() || childA.enabled) { // skip disabled leaf components
    					Q.push(childA); Q.push(B);
				    }
				}
			}
	
			if (!B.isLeaf()) {
				for (GeoUnit childB: B.children()) {
				    if(!childB.isLeaf() || childB.enabled) { // skip disabled leaf components
    					Q.push(A); Q.push(childB);
				    }
				}
			}

		}
		
		return state;
	}
	
	private Triplet mapToGrid(Vector3f p) {
		// The cast truncates toward zero: x = 5 gives 2 + 512 = 514 and x = -3 gives -1 + 512 =
		// 511, while every x between -2 and 2 falls in cell 512.
		int a= (int) (p.x/CELLSIZE) + 512;
		int b= (int) (p.y/CELLSIZE) + 512;
		int c= (int) (p.z/CELLSIZE) + 512;
		return new Triplet(a, b, c);
	}

	
	/***
	 * Adds the component to every grid cell its bounding sphere covers.
	 * @return The set of conflicting components in the grid
	 */
    List<GeoUnit> addToGrid(GeoUnit com1) {
		// An already inserted component is not added again and reports no conflicts, so callers
		// remove it first, as gridAlgorithm does.
		if (com1.inGrid) return Collections.emptyList();
		// The cell range covers the box around the sphere centre mapped through Rwcs and Twcs,
		// from centre minus radius to centre plus radius; radius 1 at world origin spans -1 to 1,
		// which is cell 512 on each axis.
		Vector3f p= new Vector3f(), span= new Vector3f(	com1.gridRadius, com1.gridRadius, com1.gridRadius);
		p.mul(com1.Rwcs, com1.gridCenter);
		p= p.add(com1.Twcs);
		p= p.sub(span);
		com1.gridFrom= mapToGrid(p);
		span.mul(2.0f);
		p= p.add(span);
		com1.gridTo= mapToGrid(p);
		
		List<GeoUnit> conflicts = new ArrayList<GeoUnit>();
		Triplet cell;		
		for (int alpha= com1.gridFrom.alpha; alpha <= com1.gridTo.alpha; alpha++) {
			for (int beta= com1.gridFrom.beta; beta <= com1.gridTo.beta; beta++) {
				for (int gamma= com1.gridFrom.gamma; gamma <= com1.gridTo.gamma; gamma++) {
					cell= new Triplet(alpha, beta, gamma);
					List<GeoUnit> content= this.grid.get(cell);
					if (content == null) {
						content= new ArrayList<GeoUnit>();
						this.grid.put(cell, content);
					}
					// Each unit already in a covered cell is listed once even if it shares several
					// cells; this is a coarse candidate list, not confirmed contact.
					for (GeoUnit conflict : content) {
					    if ( ! conflicts.contains(conflict)) {
					        conflicts.add(conflict);
					    }
					}
					// com1 joins each cell after the cell is read, so it never reports itself but
					// is seen by components added later.
					content.add(com1);
				}
			}
		}
		 
		com1.inGrid= true;
		return conflicts;
	}
	
    
	void removeFromGrid(GeoUnit com1) {
		if (!com1.inGrid) return;
		Triplet cell;
		for (int alpha= com1.gridFrom.alpha; alpha <= com1.gridTo.alpha; alpha++) {
			for (int beta= com1.gridFrom.beta; beta <= com1.gridTo.beta; beta++) {
				for (int gamma= com1.gridFrom.gamma; gamma <= com1.gridTo.gamma; gamma++) {
					cell= new Triplet(alpha, beta, gamma);
					List<GeoUnit> content= this.grid.get(cell);
					// Every cell in the stored gridFrom to gridTo range was created by addToGrid,
					// which is the only place that range is computed.
					content.remove(com1);	
				}
			}
		}
		com1.inGrid= false;
	}	
	
	/***
	 * @param affected          Children of the trees which has been affected
     * @return state of the collision SEPARATION, TOUCHING or PENETRATION
	 */
	public int gridAlgorithm(List<GeoUnit> affected, int logic) {
		GeoUnit	A, B;
		
		this.BVHs= 0;
	    
	    this.results.clear();
	    
		int state= SEPARATION;

        List<GeoUnit> comList = new ArrayList<GeoUnit>();
        for (GeoUnit tree: affected) {
            extractComponentList(tree, comList);
        }

        // Removing all affected components before re-adding them one at a time means each affected
        // pair is found once, by whichever is added second.
        for (GeoUnit com: comList) removeFromGrid(com);
        
        // Check each pair of components:
        for (GeoUnit com1: comList) {

            List<GeoUnit> conflicts = addToGrid(com1);
            for (GeoUnit com2: conflicts) {
                boolean all = (logic & ALL_CT) == ALL_CT;
                boolean other = (logic & OTHER_CT) == OTHER_CT;
                boolean own = (logic & OWN_CT) == OWN_CT; 
    
                boolean logicConstraint = all || (other && !com1.sameTree(com2)) || (own && com1.sameTree(com2));
                // No self-pair check is needed since addToGrid never lists the component being
                // added.
                if (logicConstraint) {
                    A = com1;
                    TAwcs.set(A.Twcs);
                    RAwcs.set(A.Rwcs);
                    B = com2;
                    TBwcs.set(B.Twcs);
                    RBwcs.set(B.Rwcs);
    
                    RAwcsinv.set(RAwcs);
                    RAwcsinv.transposeThis();
                    TAwcsinv.set(TAwcs);
                    TAwcsinv.negateThis();
    
                    BVHs++;
	                
                    int test= A.BVHs[A.BVHindex].collision(TAwcs, RAwcs, B.BVHs[B.BVHindex], TBwcs, RBwcs, this.results);
                    // This scan continues after a penetration, so every affected component is
                    // re-inserted, and a later touching pair no longer overwrites the recorded
                    // conflict.
                    if (test == PENETRATION) {
                        this.notifyCollision(A, B);
                        state= PENETRATION;
                    }
                    if (test == TOUCHING && state != PENETRATION) {
                        this.notifyCollision(A, B);
                        state= TOUCHING;
                    }
                }
            }
        }

		return state;
	}

	
	/**
	 * The grid map is emptied only while the grid strategy is selected.
	 */
	void clear() {
		if (this.algorithm == GRID_ALGORITHM)
	 		this.grid.clear();
		if (this.results != null)
			this.results.clear();
	}
	
	/**
	 * Returns the live list, which the next strategy run clears.
	 */
	public Collection<Vector3f> getResults() {
	    return results;
	}

    /***
     * Returns whether the last collision check found a touching or penetrating pair.
     */
    public boolean hasLastMoveCollided() {
        return lastMoveCollided;
    }

    /**
     * Null after a run that found no touching or penetrating pair.
     */
    public String getConflictCompAID() {
        return collisionConflictComponentAID;
    }

    public String getConflictCompBID() {
        return collisionConflictComponentBID;
    }    
}
