package com.milaren.core.state.geometry;

import com.milaren.core.ComponentMove;
import com.milaren.core.Zone;
import com.milaren.core.api.StateHolder;
import com.milaren.core.api.StateValue;
import com.milaren.core.proto.ConstraintData;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.ValueStatus;
import com.milaren.core.state.value.StateValueFactory;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Geometry constraint attached to a zone of a component. The zone reports its status
 * to this constraint, e.g. whether it is penetrated or the index of the overlapping zone,
 * and the constraint decides whether a penetration is allowed.
 * 
 * Only implemented for components.
 */

public class ZoneConstraint extends GeometricConstraint
{
  private static final Logger logger = LoggerFactory.getLogger(ZoneConstraint.class.getName());

  protected StateHolder holder = null;

  private String zoneid = null; // id of the zone this constraint is attached to
  private Zone zone = null;
  /**
   * Set when init fails. Afterwards setValue, zoneStatusChanged and allowPenetration all return
   * true without acting.
   */
  private boolean disabled = false;

  public ZoneConstraint(StateHolder holder, ConstraintData data) {
    // Unlike the other geometric constraints, the direction in data is not forced here.
    super(holder.getStateVector(), data);
    init(holder,data);
  }

  @Override
  public StateConstants.ValueType getDefaultValueType() {
    return StateConstants.ValueType.VAL_BOOLEAN;
  }

  @Override
  public final StateConstants.GeoConstraintType getGeoConstraintType() {
    return StateConstants.GeoConstraintType.ZONE;
  }


  /**
   * The constructor already dereferences holder, so a null holder only reaches this check when
   * init is called directly.
   */
  public void init(StateHolder holder, ConstraintData data) {
    logger.trace(DebugController.MARK,"init: Invoked");
    if (holder != null) {
      this.holder = holder;
    }
    else {
      logger.error("init: Missing component");
      this.disabled = true;
      return;
    }
    if (data == null) {
      logger.error("init: Missing constraint data");
      this.disabled = true;
      return;
    }
    // jid holds the target zone id
    if (data.jid != null) { 
      this.zoneid = data.jid;
    }
    else {
      // Only logged; zoneid stays null and the zone lookup below decides whether the constraint is
      // disabled.
      logger.error("init: Missing zone identifier");
    }

    if (holder.getHolderType()!=StateHolder.STATE_COMPONENT) {
      // not allowing model constraints at the moment
      logger.error("zone constraint prototype only implemented for components : {}/{}",holder,this);
      disabled = true;
      return;
    }

    // register this constraint with the zone of the component
    zone = ((ComponentMove)holder).getZone(this.zoneid);
    if (zone==null) {
      logger.error("zone '{}' not found on : {}",zoneid,holder);
      disabled = true;
      return;
    }
    // Registers this constraint so the zone can report status changes to it.
    zone.setZoneConstraint(this);
    logger.trace(DebugController.MARK,"init: succesfully completed");
  }

  @Override
  public boolean setValue(StateValue value, ValueStatus valueStatus) {
    // Apart from rejecting output-only use, any value is accepted without acting on it.
    if (disabled) {
      return true;
    }

    /* If operated as a pure output constraint then cannot be set from the outside */
    if (super.isOutputOnly()) {
      logger.error("should never be called. Pure output constraint : {}",this);
      return false;
    }

    return true;
  }

  /** Call-back function from zones, when the zone status changes.
   * 
   * @param penetration Whether the zone is penetrated.
   * @param zoneindex Index of the intersecting zone.
   * @return Result of notifying the proxy, or false for an unsupported value type.
   */
  public boolean zoneStatusChanged(boolean penetration, int zoneindex) {
    if (disabled) {
      return true;
    }
    logger.trace(DebugController.TEST, "called on : {} with {}/{}",this,penetration,zoneindex);

    // The variable type decides what is published: a boolean variable gets the penetration flag,
    // and an integer variable gets the other zone's index. The variable must already be set.
    if (getVariable().getValueType()==StateConstants.ValueType.VAL_BOOLEAN) {
      value = StateValueFactory.bool(penetration);
    }
    else if (getVariable().getValueType()==StateConstants.ValueType.VAL_INTEGER) {
      value = StateValueFactory.integer(zoneindex);
    }
    else { 
      logger.error("illegal valuetype","zoneStatusChanged."+this);
      return false;
    }
    return notifyProxy();
  }

  /** Checks whether a penetration to the given zone is allowed.
   *  
   * @param otherzoneindex Index of the other zone.
   * @return True if penetration to given zone is allowed, false otherwise.
   */
  public boolean allowPenetration(int otherzoneindex) {
    if (disabled) {
      return true;
    }
    // boolean check  
    StateValue checkvalue = null;
    // A user-set variable allows penetration only if its value equals the check value. Otherwise
    // penetration is allowed if the check value is legal for the variable.
    if (getVariable().getValueType()==StateConstants.ValueType.VAL_BOOLEAN) {
      checkvalue = StateValue.TRUE;
    }
    // integer check
    else  if (getVariable().getValueType()==StateConstants.ValueType.VAL_INTEGER) {
      checkvalue = StateValueFactory.integer(otherzoneindex);
    }

    if (checkvalue != null) { // value type is boolean or integer
      if (getVariable().isUserSet()) { // this was set by user
        logger.trace(DebugController.TEST, "allowPenetration.userset : {} against {}",getVariable(),checkvalue);
        return getVariable().getValue().equals(checkvalue);
      }
      else { // not set by user, so see whether this value can be set
        logger.trace(DebugController.TEST, "allowPenetration.legalvalues : {}/{}",getVariable(),checkvalue);
        return (getVariable().isLegalValue(checkvalue));
      }
    }
    // Value types other than boolean or integer always allow penetration.
    return true; // always allow for other value types
  }


} // class ZoneConstraint
