/*
 * Builds a sensor's debug visual; a null result is logged and not cached.
 */
package com.milaren.visual.debug;

import com.milaren.motion.datatypes.MotionSensor;

public interface VisualMotionSensorFactory {
  public VisualMotionSensor create(MotionSensor sensor);
}
