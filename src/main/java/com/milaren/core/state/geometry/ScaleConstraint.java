package com.milaren.core.state.geometry;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.StateValue;
import com.milaren.core.proto.ConstraintData;
import com.milaren.core.state.Direction;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.ValueStatus;
import com.milaren.core.state.value.StateValueUtils;
import com.milaren.motion.MotionManager;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scales one BVH of a geometry unit to refscale times the state value. A scale that causes
 * penetrations is undone.
 */
public class ScaleConstraint extends GeometricConstraint
{

  private static final Logger logger = LoggerFactory.getLogger(ScaleConstraint.class.getName());

  // set up what to scale/etc
  private final BaseComponent holder;
  private final MotionManager motion;
  private final String geounitID;
  private final int bvhindex; // which bvh of this geo, default 0 (main outer box)
  private final int zoneindex; // which zone to use as a basis for auto zone generation, default 0
  private final float refscale;

  // scaling logic
  private final boolean scaleleavesonly;
  private final boolean scaleposition;
  private final boolean scalegeometry;
  private final int scalelogic;

  /**
   * The absolute scale now applied. It starts at 1.0, so the first relative factor equals the
   * first target.
   */
  private float currentscale = 1.0f; // current scaling value 

  public ScaleConstraint(BaseComponent holder, ConstraintData data) {
    super(holder.getStateVector(), enforceDirection(Direction.IN,data));
    this.holder = holder;
    this.motion = holder.getGeoComponent().getMotionManager();
    geounitID = createGeoUnitId(data.geoUnitId);
    bvhindex = initBvhIndex(data.getBVHIndex());
    zoneindex = initZoneIndex(data.getZoneIndex());
    refscale =data.cdScale;
    String behaviour = data.getBehaviour();
    // A null behaviour turns on all three flags. A "full" prefix sets both geometry and position,
    // and an "all" suffix clears leaves-only. Example: "fullall" scales geometry and position on
    // all zones.
    scalegeometry = initScaleGeometry(behaviour);
    scaleposition = initScalePosition(behaviour);
    scaleleavesonly = initScaleLeavesOnly(behaviour);
    // Must run after the three flags are assigned, because it reads those fields.
    scalelogic = initScaleLogic();
  }



  private boolean initScaleGeometry(String behaviour) {
    if (behaviour == null) {
      return true;
    }
    return (behaviour.startsWith("geometry") ||
        behaviour.startsWith("full"));
  }

  private boolean initScalePosition(String behaviour) {
    if (behaviour == null) {
      return true;
    }
    return (behaviour.startsWith("position") ||
        behaviour.startsWith("full"));
  }

  private boolean initScaleLeavesOnly(String behaviour) {
    if (behaviour == null) {
      return true;
    }
    return (!(behaviour.endsWith("all")));
  }

  private int initBvhIndex(int bvhindex) {
    // -1 is replaced by 0, so the stored index is never -1.
    if (bvhindex == -1) {
      logger.error("scaling ALL bvhindices with one constraint not yet implemented. Setting to 0 : {}",this);
      return 0;
    }
    else {
      return bvhindex;
    }
  }

  private int initZoneIndex(int zoneindex) {
    if (zoneindex == -1) {
      logger.error("scaling ALL zoneindices with one constraint not yet implemented. Setting to 0 : {}",this);
      return 0;
    }
    else {
      return zoneindex;
    }
  }

  private String createGeoUnitId(String mmcompid) {
    String mid = mmcompid;
    if (mid == null) {
      mid="root";
    }
    return holder.getID()+'.'+mid;
  }

  private int initScaleLogic() {
    int result = 0; // nothing scaled by default
    if (scalegeometry) { // scale main geometry
      // Bits: 1 geometry, 2 position, 4 leaves only. A null behaviour gives 7, and "positionall"
      // gives 2.
      result |= 1;
    }
    if (scaleposition) { // scale zone position
      result |= 2;
    }
    if (scaleleavesonly) { // scale zones that have no children zones below them
      result |= 4;
    }
    return result;
  }


  @Override
  public boolean setValue(StateValue value, ValueStatus valueStatus) {
    this.value = value;
    // With no motion manager the value is stored and accepted without scaling.
    if (motion == null) {
      logger.trace(DebugController.MARK,"motionmanager disabled!");
      return true;
    }
    float scale = (float)StateValueUtils.getFloat(value);
    logger.trace(DebugController.MARK,"enforce: Trying to scale to {}",scale);
    boolean success  = setValue(scale);
    if (success) {
      logger.trace(DebugController.MARK,"enforce: Succesfully scaled");
      return true;
    }
    logger.debug(DebugController.NOTE, "enforce: Scaling failed");
    return false;
  }



  private boolean setValue(float scale) {
    float oldscale = this.currentscale; // cache old value to enable undo if needed
    // The target is absolute. Example: refscale 2 and value 1.5 give 3.0.
    setToScale(refscale*scale);
    boolean collision = checkCollision();

    if (collision) { 
      // reverse change
      logger.trace(DebugController.MARK,"info","setValue - New scale value resulting in penetrations and is disallowed. Restoring.");
      // Undoes by scaling back to the old absolute scale, which passes the inverse factor.
      setToScale(oldscale);
      return false;
    }
    // change is ok, update the visual geometry
    holder.visualGeometryChange(geounitID,this.zoneindex);
    logger.trace(DebugController.MARK, "succesfully completed");
    return true;
  }

  private void setToScale(float scale) {
    // compute relative scale factor to previous and store current scale
    float scalefactor = scale/this.currentscale;
    this.currentscale = scale;
    // set scale using motionmanager - use logic compiled on init to see what to scale
    if (this.bvhindex == -1) { // scale ALL
      logger.error("scaling ALL bvhindices with one constraint not yet implemented.");
    }
    else { // use scalelogic
      motion.scaleBoundingVolumeHieararchy(geounitID, bvhindex, zoneindex, scalefactor, scalelogic);
    }
  }

  private boolean checkCollision() {
    // check whether new value results in penetrations
    boolean placed = motion.isPlaced(geounitID);
    // A component not yet placed never reports a collision.
    if (placed) {
      //if placed, check penetrations
      int logic = 28;
      boolean collision = motion.anyCollisions(geounitID, logic);
      return collision;
    }
    else {
      logger.trace(DebugController.MARK,"Component was not inserted in world yet, so no collision detectable.");
      return false;
    }

  }

  @Override
  public final StateConstants.GeoConstraintType getGeoConstraintType() {
    return StateConstants.GeoConstraintType.SCALE;
  }



} // class ScaleConstraint
