/*
 * Keeps a set of touch sensors so that picking one unpicks the previously picked one. Each added
 * sensor gets a back-reference to the group, which its pick handler uses to call setCurrent.
 */
package com.milaren.visual.sensor;

import com.milaren.util.CollectionInitializer;

import java.util.Collections;
import java.util.List;

/**
 * A group of touch sensors. Used to have only one sensor picked at a 
 * time.
 *
 */
public class SensorGroup {
  
  private List<TouchSensor> sensors = Collections.emptyList();
  
  private TouchSensor currentPickedSensor = null;
  
  public void add(TouchSensor sensor) {
    // Collections.emptyList rejects add, so the list goes through newIfEmpty before the first
    // insertion and again after cleanUp.
    sensors = CollectionInitializer.newIfEmpty(sensors);
    sensors.add(sensor);
    sensor.setGroup(this);
  }

  public List<TouchSensor> getSensors() {
    return sensors;
  }
  
  public void show(boolean flag) {
    for (TouchSensor ts : sensors)
      ts.show(flag);
    if ( !flag )
      currentPickedSensor = null;
  }

  public void cleanUp() {
    currentPickedSensor = null;
    for (TouchSensor sensor : sensors) {
      sensor.cleanUp();
    }
    sensors = Collections.emptyList();
  }

  public void setCurrent(TouchSensor sensor) {
    // Unpicking the old sensor first also covers re-picking the same sensor, since pick then marks
    // it picked again.
    if ( currentPickedSensor != null )
      currentPickedSensor.showPicked(false);
    currentPickedSensor = sensor;
  }
  
  public TouchSensor getCurrent() {
    return currentPickedSensor;
  }
  
}
