/*
 * A node in a tree of movable units that holds the unit's bounding-volume hierarchies, its local
 * coordinate state, its world transform, its sensors and its child units. The constructor builds
 * the hierarchies from CollisionData and picks one outer volume BV. computeWorldCoordinates walks
 * downward, combining each parent's world transform with the child's local state.
 * updateUnitBoundingVolumes walks upward, refitting every ancestor's BV around its own reference
 * box and its children's boxes. Old world transforms and states are kept so a move can be undone
 * with restoreWorldCoordinates and restoreState.
 */
package com.milaren.motion.datatypes;

import com.milaren.motion.MotionManager;
import com.milaren.motion.templates.BVHData;
import com.milaren.motion.templates.CollisionData;
import com.milaren.util.CollectionInitializer;
import com.milaren.util.geometry.Matrix3f;
import com.milaren.util.geometry.Vector3f;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeoUnit {

    private static final Logger logger = LoggerFactory.getLogger(GeoUnit.class.getName());

    // Membership in grid collision detection only
    public boolean inGrid = false;
    public Triplet gridFrom = new Triplet();
    public Triplet gridTo = new Triplet();
    public float gridRadius = 0f;           // used for computing spherical approximation of geounit
    public Vector3f gridCenter = new Vector3f();   // center of spherical approximation of geounit

    // Membership in bounding volume hierarchy
    public boolean ignoreBV = true; // to be used by collision algorithm to ignore.
    /**
     * Outer volume of the unit: built from the first BVH's top volume for a leaf, or an OBB fitted
     * around the children for an ancestor; null when the unit has no usable volume.
     */
    public BoundingVolume BV = null;

    // world coordinate related
    public Vector3f Twcs = new Vector3f();
    /**
     * The world translation before the last computeWorldCoordinates or storeWorldCoordinates call,
     * read back by restoreWorldCoordinates; Roldwcs is the matching rotation.
     */
    private final Vector3f Toldwcs = new Vector3f();
    public Matrix3f Rwcs = new Matrix3f();
    private final Matrix3f Roldwcs = new Matrix3f();

    // actual unit related stuff
    public String ID = null;
    public boolean enabled = true;

    /**
     * Indexed by template index and sized maxBVHindex + 1, so slots can be null; count is that
     * length and BVHindex the lowest filled slot, or -1 when there is none.
     */
    public BoundingVolumeHierachi[] BVHs = null;
    public int count = 0;
    public int BVHindex = -1;
    /**
     * Starts as the shared immutable empty list; a real list is swapped in on the first add.
     */
    private List<MotionSensor> sensors = Collections.emptyList();
    public CoordinateSystemState state = new CoordinateSystemState();
    /**
     * Snapshot written by storeState and read back by restoreState.
     */
    private final CoordinateSystemState old_state = new CoordinateSystemState();

    // hierarchical structure
    private List<GeoUnit> children = Collections.emptyList();
    public GeoUnit parent = null;
    /**
     * All units of one tree hold the same root reference, and sameTree relies on that; setRoot
     * spreads it through a subtree.
     */
    public GeoUnit root = null;

    /**
     * Value 4 selects grid collision detection, which makes createBVHs fill gridRadius and
     * gridCenter.
     */
    private final int collisionManagerAlgorithm;


    /**
     * Null data or a negative maxBVHindex leaves the unit disabled with no BVHs and count 0;
     * either way the unit starts as the root of its own tree.
     */
    public GeoUnit(String id, CollisionData data, int cma) {
        ID = id;
        collisionManagerAlgorithm = cma;
        if (data != null && data.maxBVHindex >= 0) {
            createBVHs(data);
        } else { // no bounding volumes: unit is disabled
            enabled = false;
            BV = null;
            ignoreBV = true;
        }
        root = this;
        parent = null;
    }

    public void addSensor(MotionSensor s) {
        // Collections.emptyList rejects add, so the list is replaced before the first insertion.
        sensors =  CollectionInitializer.newIfEmpty(sensors);
        sensors.add(s);
    }

    public void removeSensors() {
        sensors = Collections.emptyList();
    }

    public List<MotionSensor> sensors() {
        return sensors;
    }

    public void addChild(GeoUnit c) {
        children = CollectionInitializer.newIfEmpty(children);
        children.add(c);
    }

    public void removeChild(GeoUnit c) {
        children.remove(c);
        if (children.isEmpty()) {
            // Returns to the same empty form the unit starts with.
            children = Collections.emptyList();
        }
    }

    public List<GeoUnit> children() {
        return children;
    }

    /**
     * Both conditions are needed: a unit whose parent was set but whose root was not updated is
     * not reported as root.
     */
    public boolean isRoot() {
        return this == root && parent == null;
    }

    public boolean sameTree(GeoUnit other) {
        return root == other.root;
    }

    /**
     * Recurses through every descendant so the whole subtree shares the new root.
     */
    public void setRoot(GeoUnit root) {
        this.root = root;
        for(GeoUnit child : children)
            child.setRoot(root);
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isInternal() {
        // A root with children is neither internal nor a leaf.
        return this != root && !children.isEmpty();
    }

    /**
     * Templates sharing an index become zones of one BVH: the template with the lowest zoneindex
     * stays in the slot and the others go into its subzones array, sized maxZoneIndex + 1.
     * Example: index 2 arrives with zoneindex 1, then with zoneindex 0; the second takes the slot,
     * gets a new subzones array and takes the first as a subzone.
     */
    private void createBVHs(CollisionData data) {
        count = data.maxBVHindex + 1;
        BVHs = new BoundingVolumeHierachi[count];
        Iterator iter = data.getBVHdata();
        while (iter.hasNext()) {
            BVHData template = (BVHData) iter.next();
            BoundingVolumeHierachi newBVH = new BoundingVolumeHierachi(template, this);
            if (BVHs[template.index] != null) {
                BoundingVolumeHierachi oldBVH = BVHs[template.index];
                if (newBVH.zoneindex > oldBVH.zoneindex) {
                    if (oldBVH.subzones == null)
                        oldBVH.subzones = new BoundingVolumeHierachi[data.maxZoneIndex + 1];
                    oldBVH.addSubZone(newBVH);
                }  else if (newBVH.zoneindex < oldBVH.zoneindex) {
                    BVHs[template.index] = newBVH;
                    if (oldBVH.subzones != null) {
                        newBVH.subzones = oldBVH.subzones;
                        oldBVH.subzones = null;
                    } else {
                        newBVH.subzones = new BoundingVolumeHierachi[data.maxZoneIndex + 1];
                    }
                    newBVH.addSubZone(oldBVH);
                } else { // same zoneindex. This should not happen!
                    logger.error("index '{}' already occupied in : {}. Added two with same zoneindex and index",
                            template.index, this);
                }
            } else {
                BVHs[template.index] = newBVH;
            }
        }
        ignoreBV = false;
        // Only the first filled slot is used; the break stops the search there, so later
        // hierarchies never supply BV.
        for (int i = 0; i < count; i++) {
            if (BVHs[i] == null) continue;
            BVHindex = i;
            BoundingVolume refBV = BVHs[i].volumes[0];
            if (refBV.isOBB()) {
                BV = new OBB((OBB)refBV);
            } else if (refBV.isSphere()) {
                BV = new BoundingSphere((BoundingSphere)refBV);
            } else {
                logger.error("finding BV for geounit - 'outer' Unknown Bounding Volume found: {}", refBV.id);
            }
            break;
        }
        // algorithm 4 is the grid based collision detection
        if (collisionManagerAlgorithm == 4)
            calcGridData(BVHindex);
    }

    /**
     * Computes the data for the grid.
     */
    public void calcGridData(int index) {
        // Index must name a filled slot. Example: box radius 2 and collision envelope 0.5 give
        // gridRadius 2.25.
        BoundingVolume bv = BVHs[index].volumes[0];
        if (!bv.isOBB()) {
            logger.error("DEV ERROR - Spherical Bounding Volumes not supported yet");
            return;
        }
        OBB box = (OBB)bv;
        gridRadius = box.getRadius() + MotionManager.getCollisionEnvelope() / 2f;
        gridCenter.set(box.getModelTranslation());
    }

    /**
     * Updates the bounding volumes of this GeoUnit
     * and all it's parents'.
     */
    public void updateUnitBoundingVolumes() {
        // Only a leaf refreshes its own BV from its BVH here; ancestors are refitted in the loop
        // below.
        if (children.isEmpty()) {    // if leaf unit
            if (count > 0) {         // if has at least one BVH
                BoundingVolume refBV = BVHs[BVHindex].volumes[0];
                if (!refBV.isOBB()) {
                    logger.error("DEV ERROR - Spherical Bounding Volumes not supported yet - ABORTING.");
                    BV = null;
                    ignoreBV = true;
                    return;
                }
                BV = new OBB((OBB) refBV);
            } else {                 // if does not have any BVH
                BV = null;
                ignoreBV = true;
            }
        }
        // Climbs from the parent to the root, so each ancestor is fitted around boxes already
        // refreshed for the level below it.
        for (GeoUnit current = parent; current != null; current = current.parent) {
            BoundingVolume bv = null;
            if (current.count > 0) {
                bv = current.BVHs[current.BVHindex].volumes[0];
                if (!bv.isOBB()) {
                    logger.error("DEV ERROR - Spherical Bounding Volumes not supported yet - ABORTING.");
                    // Stops the climb, leaving higher ancestors with their previous BV.
                    return;
                }
            }
            current.BV = computeUnitBoundingBox(bv, current.children);
        }
    }

    /**
     * This method computes an OBB enclosing the given reference
     * bounding volume and the bounding volumes of the given GeoUnits.
     *
     * The Strategy currently is to use an eigenvalue decomposition
     * to determine which axes should be taken as the (quite good)
     * approximation of the minimum volume OBB.
     */
    private OBB computeUnitBoundingBox(BoundingVolume referenceBV, List<GeoUnit> geoUnits) {
        // Fits an OBB by principal component analysis: the corners are centered on their mean,
        // their covariance matrix is built, the columns of R from eigen serve as box axes, and the
        // extremes of the projections onto each axis give the box's center and extents.
        List<Vector3f> corners = new ArrayList<Vector3f>();
        // collect the corners of the reference bounding volume in model coordinates
        if (referenceBV != null) {
            if (referenceBV.isOBB()) {
                OBB referenceOBB = (OBB)referenceBV;
                referenceOBB.resetToModel();
                corners.addAll(referenceOBB.extractCorners());
            } else {
                logger.error("DEV ERROR - Spherical Bounding Volumes not supported yet");
            }
        }
        // rotate and translate the corners of all bounding vol of children geounit
        for (GeoUnit child : geoUnits) {
            if (child.BV != null) {
                if (child.BV.isOBB()) {
                    OBB B = (OBB)child.BV;
                    B.update(child.state);
                    corners.addAll(B.extractCorners());
                } else {
                    logger.error("DEV ERROR - Spherical Bounding Volumes not supported yet");
                }
            }
        }
        ///////////////////////////////////////////////////////////////////////
        // compute eigenvalues
        int n = corners.size();
        // The corners are shifted in place, so every later projection is relative to the mean,
        // which is added back when the center is built.
        Vector3f mean = new Vector3f(0f, 0f, 0f);
        for (Vector3f corner : corners) mean.addThis(corner);
        mean.mul(1f/n);
        for(Object element : corners) {
            Vector3f corner = (Vector3f)element;
            corner.subThis(mean);
        }
        float C00 = 0f;
        float C11 = 0f;
        float C22 = 0f;
        float C01 = 0f;
        float C02 = 0f;
        float C12 = 0f;
        for(Object element : corners) {
            Vector3f p = (Vector3f)element;
            C00 = C00 + (p.x*p.x);
            C11 = C11 + (p.y*p.y);
            C22 = C22 + (p.z*p.z);
            C01 = C01 + (p.x*p.y);
            C02 = C02 + (p.x*p.z);
            C12 = C12 + (p.y*p.z);
        }
        C00 /= n;
        C11 /= n;
        C22 /= n;
        C01 /= n;
        C02 /= n;
        C12 /= n;

        Matrix3f C = new Matrix3f(); // covariance matrix
        Matrix3f R = new Matrix3f();
        Vector3f D = new Vector3f();
        // The matrix is symmetric. Example: centered corners (1,0,0) and (-1,0,0) give C00 = 1 and
        // zero for every other entry.
        C.set(C00, C01, C02, C01, C11, C12, C02, C12, C22);
        C.eigen(R, D);
        ///////////////////////////////////////////////////////////////////////
        Vector3f n0 = new Vector3f();
        R.extractColumn(0, n0);
        float max0 = -10000f, min0 = 10000f;
        for(Object element : corners) {
            Vector3f p = (Vector3f)element;
            float proj = n0.dot(p);
            if (proj > max0) { max0 = proj; }
            if (proj < min0) { min0 = proj; }
        }
        Vector3f n1 = new Vector3f();
        R.extractColumn(1, n1);
        float max1 = -10000f, min1 = 10000f;
        for(Object element : corners) {
            Vector3f p = (Vector3f)element;
            float proj = n1.dot(p);
            if (proj > max1) { max1 = proj; }
            if (proj < min1) { min1 = proj; }
        }
        Vector3f n2 = new Vector3f();
        R.extractColumn(2, n2);
        float max2 = -10000f, min2 = 10000f;
        for(Object element : corners) {
            Vector3f p = (Vector3f)element;
            float proj = n2.dot(p);
            if (proj > max2) { max2 = proj; }
            if (proj < min2) { min2 = proj; }
        }
        // The midpoint of the projections is the center along each axis, and the half-range is the
        // extent. Example: projections from -1 to 3 give c = 1 and extent 2.
        float c0 = 0.5f * (min0 + max0);
        float c1 = 0.5f * (min1 + max1);
        float c2 = 0.5f * (min2 + max2);
        float ext0 = max0 - c0;
        float ext1 = max1 - c1;
        float ext2 = max2 - c2;
        Vector3f ext = new Vector3f(ext0, ext1, ext2);

        // mul scales each axis in place; the sum of the scaled axes plus the mean gives the box
        // center in the frame the corners were in.
        n0.mul(c0); n1.mul(c1); n2.mul(c2);
        Vector3f center = n0.add(n1).add(n2).add(mean);

        return new OBB(center, R, ext);
    }

    /**
     * This method propagates the world coordinates to the given GeoUnit
     * and all its descendants.
     */
    public static void computeWorldCoordinates(GeoUnit unit) {
        // Saved before anything is overwritten so restoreWorldCoordinates can go back to them.
        unit.Toldwcs.set(unit.Twcs);
        unit.Roldwcs.set(unit.Rwcs);

        if (unit.parent != null) {
            // The local move is x -> R(x - C) + C + T, a rotation about center C followed by
            // translation T, and tI is its translation part. Example: identity R gives tI = T.
            Vector3f tI = unit.state.R.mul(unit.state.C.negate()).add(unit.state.C).add(unit.state.T);
            unit.Twcs.mul(unit.parent.Rwcs, tI);
            unit.Twcs.addThis(unit.parent.Twcs);
            unit.Rwcs.mul(unit.parent.Rwcs, unit.state.R);
        } else {
            unit.Rwcs.set(unit.state.R);
            unit.Twcs.mul(unit.state.R, unit.state.C.negate());
            unit.Twcs.addThis(unit.state.C);
            unit.Twcs.addThis(unit.state.T);
        }
        // propagate to all children.
        for(GeoUnit child : unit.children) {
            // Recursion runs after the parent is done because each child reads its parent's new
            // Rwcs and Twcs.
            computeWorldCoordinates(child);
        }
    }

    /**
     * Restores this unit and every descendant.
     */
    public void restoreWorldCoordinates() {
        GeoUnit unit = this;
        unit.Twcs.set(unit.Toldwcs);
        unit.Rwcs.set(unit.Roldwcs);
        for(GeoUnit child : unit.children) {
            child.restoreWorldCoordinates();
        }
    }

    /**
     * Unlike restoreWorldCoordinates, this stores only this unit and not its descendants.
     */
    public void storeWorldCoordinates() {
        GeoUnit unit = this;
        unit.Toldwcs.set(unit.Twcs);
        unit.Roldwcs.set(unit.Rwcs);
    }

    public void storeState() {
        old_state.set(state);
    }

    public void restoreState() {
        state.set(old_state);
    }

    /**
     * Passes the owner and index to each filled top-level BVH.
     */
    public void addZoneListener(ZoneOwner owner, int index) {
        for (int i = 0; i < count; i++) {
            if (BVHs[i] != null)
                BVHs[i].setZoneOwner(owner, index);
        }
    }

    @Override
    public String toString() {
        // Null when the unit was built with a null id.
        return ID;
    }
}
