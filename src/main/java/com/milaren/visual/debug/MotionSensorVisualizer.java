/*
 * Shows and hides one debug visual per motion sensor, keyed by sensor id and built lazily through
 * the factory. Sensors come from the sensor controller of the configuration's motion manager,
 * looked up anew on each call. Hiding first drops visuals whose sensor the controller no longer
 * knows, then hides the rest.
 */
package com.milaren.visual.debug;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Configuration;
import com.milaren.motion.SensorController;
import com.milaren.motion.datatypes.MotionSensor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MotionSensorVisualizer extends GeometryVisualizer {
  private static final Logger logger = LoggerFactory.getLogger(MotionSensorVisualizer.class);
  
  private final VisualMotionSensorFactory factory;
  private final Map<String,VisualMotionSensor> visuals = new HashMap<String,VisualMotionSensor>();
  private final Configuration configuration;

  public MotionSensorVisualizer(VisualMotionSensorFactory factory, Configuration configuration) {
    this.factory = factory;
    this.configuration = configuration;
  }

  public SensorController getSensorController() {
    return configuration.getMotionManager().getSensorController();
  }

  @Override
  protected void doHide() {
    removeDeleted();
    for (VisualMotionSensor visual : visuals.values()) {
      visual.hide();
    }
  }
  
  @Override
  protected void doShowAll(BaseComponent component) {
    addAllMissing();
    for (VisualMotionSensor visual : visuals.values()) {
      visual.show();
    }
  }
  
  @Override
  protected void doShowCurrent(BaseComponent component) {

    // Only this component's sensors are built if missing and shown; this method leaves all other
    // visuals as they are.
    List<MotionSensor> sensors = getSensorController().getSensorsFor(component);
    for (MotionSensor sensor : sensors) {
      addMissing(sensor);
      VisualMotionSensor visual = visuals.get(sensor.getId());
      // The factory may have produced no visual; then nothing is stored and the sensor is skipped.
      if (visual != null)
        visual.show();
    }
  }


  private void removeDeleted() {
    for (Iterator<String> iterator = visuals.keySet().iterator(); iterator.hasNext();) {
      String id = iterator.next();
      MotionSensor sensor = getSensorController().getSensor(id);
      if (sensor == null) {
        iterator.remove();
      }
    }
  }

  private void addAllMissing() {
    Collection<MotionSensor> sensors = getSensorController().getSensors();
    for (MotionSensor sensor : sensors) {
      addMissing(sensor);
    }
  }

  private void addMissing(MotionSensor sensor) {
    String id = sensor.getId();
    if (visuals.containsKey(id)) 
      return;
    VisualMotionSensor visual = factory.create(sensor);
    // A failed creation is logged and not cached, so it is tried again at the next show.
    if(visual == null) {
      logger.error("addMissing - no visual created for sensor {}",sensor);
      return;
    }
    visuals.put(id, visual);
  }  
}
