/*
 * Exposes a touch sensor as a string-valued state control with four legal values. Each read first
 * re-derives the value from the sensor's flags, so the sensor, not the stored field, is the source
 * of truth. Each write translates the value into show, showError and showPicked calls on the
 * sensor. The domain object is built once in the constructor from the same fixed list.
 */
package com.milaren.visual.sensor;

import com.milaren.core.api.StateValue;
import com.milaren.core.constants.ControlType;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.EmptyControl;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVector;
import com.milaren.core.state.domain.StateDomain;
import com.milaren.core.state.value.StateValueFactory;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the State Control representation of a visual sensor.
 *
 */
public class SensorControl extends EmptyControl {
  
  private static final Logger logger = LoggerFactory.getLogger(SensorControl.class);

  private static final StateValue NOT_SHOWN =   StateValueFactory.string("Not_Shown");
  private static final StateValue NEUTRAL =     StateValueFactory.string("Neutral");
  private static final StateValue ERROR =       StateValueFactory.string("Error");
  private static final StateValue PICKED =      StateValueFactory.string("Picked");
  private static final List<StateValue> SENSOR_DOMAINLIST = Arrays.asList(NEUTRAL, PICKED, ERROR, NOT_SHOWN);

  /**
   * Maps exact, case-sensitive names to the shared constants. Anything else, such as "picked",
   * yields null, which setValue then rejects by returning false.
   */
  private static StateValue valueOf(String value) {
    if (value.equals("Not_Shown"))
      return NOT_SHOWN;
    if (value.equals("Neutral"))
      return NEUTRAL;
    if (value.equals("Error"))
      return ERROR;
    if (value.equals("Picked"))
      return PICKED;
    return null;
  }
  
  /**
   * Starts as Neutral but is overwritten on every getValue or isIllegal call.
   */
  private StateValue value = NEUTRAL;
  
  private final TouchSensor sensor;

  private final StateDomain domainObject;
  
  public SensorControl(StateVector state, StateData se, TouchSensor sensor) {
    super(state, se);
    this.sensor = sensor;
    domainObject = StateDomain.createDomain(this, getFixedValueType(), SENSOR_DOMAINLIST);
  }

  //
  // Implement the interface of StateControl
  //
  @Override
  public ControlType getControlType() {
    return ControlType.SENSOR;
  }

  @Override
  public int getControlleeSetup() {
    return 1;
  }

  // The domain of a sensor is a list of 4 values: "Neutral", "Picked", "Error" and "Not_Shown"
  @Override
  public List<StateValue> getLegalValues() {
    return SENSOR_DOMAINLIST;
  }

  @Override
  public StateConstants.ValueType getFixedValueType() {
    return StateConstants.ValueType.VAL_STRING;
  }

  @Override
  public List<StateValue> getDomain() {
    return domainObject.getList();
  }

  @Override
  public boolean isInvalid() { // A sensor can never be invalid
    return false;
  }
  
  @Override
  public StateDomain getDomainObject() { return domainObject; }

  //
  // Override logic methods
  //

  @Override
  public StateValue getValue() {
    updateValueFromSensor();
    return value;
  }

  @Override
  public boolean isIllegal() {
    updateValueFromSensor();
    return value == ERROR;
  }

  @Override
  public boolean setValue(StateValue newValue) {
    value = newValue;
    // Hiding returns early and leaves the error and picked flags as they are;
    // TouchSensor.show(false) clears both when it hides.
    if ( newValue == NOT_SHOWN ) {
      sensor.show(false);
      return true;
    }
    // Identity comparison, so only the four constants defined above match. ERROR leaves the picked
    // flag untouched, which is harmless because error takes precedence both here and in the sensor
    // colouring.
    if ( newValue == NEUTRAL ) { sensor.showError(false); sensor.showPicked(false); }
    else if ( newValue == PICKED ) { sensor.showError(false); sensor.showPicked(true); }
    else if ( newValue == ERROR ) sensor.showError(true);
    else {
      logger.error("invalid value : {}",newValue);
      return false;
    }
    // The sensor may still refuse to show when its role is not available. For example, after
    // setValue(PICKED) on an occupied role, a following getValue reports Not_Shown.
    sensor.show(true);
    return true;
  }

  @Override
  public boolean setValue(String value) {
    return setValue(valueOf(value)); 
  }

  private void updateValueFromSensor() {
    // Precedence is not shown, then error, then picked: a visible sensor with both error and
    // picked set reads as Error.
    value = sensor.notShown() ? NOT_SHOWN :
        sensor.error() ? ERROR :
          sensor.picked() ? PICKED :
            NEUTRAL;
  }



}
