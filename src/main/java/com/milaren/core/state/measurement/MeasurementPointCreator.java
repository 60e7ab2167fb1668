/*
 * Builds measurement points from their data, pairing each with the plug it names and with a visual
 * made by the factory.
 */
package com.milaren.core.state.measurement;

import com.milaren.core.connection.plug.Plug;
import com.milaren.core.connection.plug.Plugger;
import com.milaren.core.proto.MeasurementPointData;
import com.milaren.core.proto.MeasurementPointsData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeasurementPointCreator {
  private final static Logger logger = LoggerFactory
                                                    .getLogger("com.milaren.core.state.measurement.MeasurementPointCreator"); //$NON-NLS-1$

  private final Plugger plugger;
  private final VisualMeasurementPointFactory factory;

  public MeasurementPointCreator(final Plugger plugger,
                                 final VisualMeasurementPointFactory factory) {
    this.plugger = plugger;
    this.factory = factory;
  }

  public MeasurementPoints create(final MeasurementPointsData data) {
    final MeasurementPoints points = new MeasurementPoints();
    // Points whose plug cannot be found are skipped and only logged, so the result may hold fewer
    // points than the data.
    for (final MeasurementPointData pointData : data.getPoints().values()) {
      final Plug plug = findPlug(pointData);
      if (plug == null) {
        continue;
      }
      final MeasurementPoint point =
                                     new MeasurementPoint(pointData.getID(), pointData.getName(), plug);
      final VisualMeasurementPoint visual =
                                            factory.create(point, pointData.getVisual());
      points.add(point, visual);
    }
    return points;
  }

  /**
   * Logs the plug and point ids and returns null when the plugger has no plug with that id.
   */
  private Plug findPlug(final MeasurementPointData pointData) {
    final String plugId = pointData.getPlug();
    final Plug plug = plugger.getPlug(plugId);
    if (plug == null) {
      logger
            .error(
              "Could not find plug={} on measurementpoint={}", plugId, pointData.getID()); //$NON-NLS-1$
    }
    return plug;
  }
}
