/*
 * Holds one static measurement between a from-plug and a to-plug, each seen from a role, together
 * with a measurement type; setters take plain strings, and getters give defaults for unset roles.
 */
package com.milaren.core.proto;

import com.milaren.core.state.measurement.StaticMeasurementType;

public class StaticMeasurementData extends ModelProto{
  /**
   * Tag name, then one parameter key for each settable field.
   */
  public static final String TAGNAME = "measurement";
  public static final String PARAM_TOPLUG = "toplug";
  public static final String PARAM_FROMPLUG = "fromplug";
  public static final String PARAM_TOROLE = "torole";
  public static final String PARAM_FROMROLE = "fromrole";
  public static final String PARAM_MEASURETYPE = "measuretype";
 
  private String fromRole = null;
  private String toRole = null;
  private String fromPlug = null;
  private String toPlug = null;
  /**
   * Stays DIST unless setMeasurementType is called.
   */
  private StaticMeasurementType measurementType = StaticMeasurementType.DIST;
  
  public StaticMeasurementData(){
    super(16);
  }

  public String getFromPlug() {
    return fromPlug;
  }
  public void setFromPlug(String fromPlug) {
    this.fromPlug = fromPlug;
  }

  public String getToPlug() {
    return toPlug;
  }
  public void setToPlug(String toPlug) {
    this.toPlug = toPlug;
  }

  public StaticMeasurementType getMeasurementType() {
    return measurementType;
  }
  public void setMeasurementType(String measurementType) {
    // Case is ignored, so "dist" gives DIST; a name with no matching constant makes valueOf throw
    // IllegalArgumentException, and the old type is kept.
    this.measurementType = StaticMeasurementType.valueOf(measurementType.toUpperCase());
  }

  public String getFromRole() {
    // An unset role reads as "me", and setting null brings that default back.
    return fromRole == null ? "me" : fromRole;
  }
  public void setFromRole(String fromRole) {
    this.fromRole = fromRole;
  }

  public String getToRole() {
    return toRole == null ? "me" : toRole;
  }
  public void setToRole(String toRole) {
    this.toRole = toRole;
  }
}
