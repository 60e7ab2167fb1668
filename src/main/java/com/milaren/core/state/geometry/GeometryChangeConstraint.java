/*
 * Switches which bounding volume hierarchy index a component's geometry unit uses, driven by an
 * integer value set on this input constraint. setValue stores the value and hands its integer to
 * geometryChange, which asks the motion manager for the new index. It then undoes the change if
 * the placed unit would collide, and otherwise refreshes the holder's visual geometry. With no
 * motion manager, every value is accepted and nothing changes.
 */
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

public class GeometryChangeConstraint extends GeometricConstraint
{
  private static final Logger logger = LoggerFactory.getLogger(GeometryChangeConstraint.class.getName());
  private MotionManager motion = null;
  private BaseComponent holder = null;
  private final String geounitID;
  
  public GeometryChangeConstraint(BaseComponent holder, ConstraintData data) {
    super(holder.getStateVector(), enforceDirection(Direction.IN,data));
    String mid = data.geoUnitId;
    // A missing unit id falls back to "root", so the key built below always names some unit of
    // this holder.
    if (mid == null) {
      mid="root";
    }
    geounitID = holder.getID()+'.'+mid;
    this.holder = holder;
    // This may be null; geometryChange then reports success for every value without touching any
    // geometry.
    motion = holder.getGeoComponent().getMotionManager();
  }
  
  @Override
  public final StateConstants.GeoConstraintType getGeoConstraintType() {
	  return StateConstants.GeoConstraintType.GEOMETRYCHANGE;
  }
  
  @Override
  public StateConstants.ValueType getFixedValueType() {
    return StateConstants.ValueType.VAL_INTEGER;
  }

  @Override
  public boolean setValue(StateValue value, ValueStatus valueStatus) {
    // The value is stored before the change is tried, so getValue returns it even when the change
    // is rejected.
    this.value = value;
    int index = StateValueUtils.getInt(value);
    boolean success = geometryChange(index);
    if (success) {
      return true;
    } else {
      logger.debug(DebugController.NOTE, "enforce: Geometry change failed");
      return false;
    }
 
  }

  private boolean geometryChange(int index) {
    // check motion
    if (motion == null) {
      logger.trace(DebugController.MARK,"motionmanager disabled!");
      return true;
    }
    int oldIndex = motion.getBVHindex(geounitID);
    // Repeating the current index succeeds without calling setBVHindex or refreshing the visuals.
    if (index == oldIndex) {
      logger.debug(DebugController.NOTE,"same value again : {}",this);
      return true;
    }
    
    // change bvhindex with motion manager
    boolean changed = motion.setBVHindex(geounitID, index);
    if (!changed) {
      logger.warn("New index value was not valid");
      return false;
    }
    // change succesful -> need revert if collision occurs
    // check whether new value results in penetrations
    boolean placed = motion.isPlaced(geounitID);
    // Collisions are checked only for a placed unit; an unplaced unit keeps any index that
    // setBVHindex accepted.
    if (placed) {
      //if placed, check penetrations
      int logic = 28;
      boolean collision = motion.anyCollisions(geounitID, logic);
      if (collision) {
        // not allowed, reverse change
        logger.trace(DebugController.MARK,"info","geometryChange - New index value resulting in penetrations");
        // Restores the previous index so the motion manager is back in its state from before the
        // call.
        motion.setBVHindex(geounitID, oldIndex);
        return false;
      }
    }
    else {
      logger.trace(DebugController.MARK,"Component was not placed so any index value within legal range can be used");
    }
    // change is ok, update the visual geometry
    holder.visualGeometryChange(geounitID, -1);
    logger.trace(DebugController.MARK, "succesfully completed");
    return true;
 
  }

  } // class GeometryChangeConstraint
