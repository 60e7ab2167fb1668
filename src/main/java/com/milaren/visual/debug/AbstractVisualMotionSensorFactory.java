/*
 * Helpers for motion sensor visual factories. A sensor's owner, cast to a PlugSensorOwner, yields
 * its plug. The plug's owning component and the last segment of the sensor's geo unit id then
 * select a transform whose handle is returned.
 */
package com.milaren.visual.debug;

import com.milaren.core.GenericComponent;
import com.milaren.core.connection.plug.Plug;
import com.milaren.core.connection.plug.PlugSensorOwner;
import com.milaren.core.geometry.GeoComponent;
import com.milaren.core.geometry.Transform;
import com.milaren.motion.datatypes.MotionSensor;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.Rotation;
import com.milaren.visual.VisualHandle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for visual motion sensor factories.
 * Contains some utility functionality.
 */

public abstract class AbstractVisualMotionSensorFactory implements VisualMotionSensorFactory {
  /**
   * Named after the concrete subclass, so log lines show which factory wrote them.
   */
  public final Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());
  
  /**
   * Default implementation semantics is (no rotation, sensor offset). 
   * One can override this in derived classes to get another semantics.
   */
  public CoordSys getCoordinatesFor(MotionSensor sensor) {
    return new CoordSys(sensor.getOffset(),Rotation.IDENTITY);
  }

  public VisualHandle getGeoUnitHandleFor(MotionSensor sensor) {
    Plug plug = getPlugFor(sensor);
    if (plug == null)
      return null;
    GenericComponent owner = plug.getOwner();
    // A component that is no longer ready gets no handle; its status is logged and null is
    // returned.
    if (!owner.isReady()) {
      String status = GenericComponent.findStatus(plug.getOwner().getStatus());
      logger.error("Trying to show a motionsensor that has been deleted. Owner '{}', status is {}",owner,status);
      return null;
    }
    String geoUnitName = getGeoUnitName(sensor);
    GeoComponent geoComponent = owner.getGeoComponent();
    Transform transform = geoComponent.getTransform(geoUnitName);
    return transform.getHandle();
  }

  private String getGeoUnitName(MotionSensor sensor) {
    String sendorgeoUnitId = sensor.getGeoUnit().ID;
    // Keeps the text after the last dot, e.g. 'a.b.hip' gives 'hip'; an id without a dot gives
    // lastIndexOf -1, start 0, so the whole id.
    return sendorgeoUnitId.substring(sendorgeoUnitId.lastIndexOf('.')+1);
  }

  public Plug getPlugFor(MotionSensor sensor) {
    if (sensor.owner == null)
      return null;
    // A non-null owner must be a PlugSensorOwner, or this cast throws.
    PlugSensorOwner pso = (PlugSensorOwner) sensor.owner;
    return pso.getPlug();
  }
}
