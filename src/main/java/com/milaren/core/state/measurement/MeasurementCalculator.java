/*
 * Resolves a measurement's point selections to components in the configuration and then to plug
 * coordinates, and derives distances and offsets from them. Each point selection names a component
 * and a role path. getPathComponent walks that path to a ComponentMove, the measurement point on
 * it supplies the plug, and the plug placement gives the position. Distances are the difference of
 * the two positions, read along the plane axis chosen by the measurement's orientation.
 */
package com.milaren.core.state.measurement;

import com.milaren.core.ComponentMove;
import com.milaren.core.api.Component;
import com.milaren.core.api.Configuration;
import com.milaren.core.connection.plug.Plug;
import com.milaren.core.state.measurement.plane.MeasurementPlane;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.Vector3f;

import java.util.List;

public class MeasurementCalculator {
  private final Configuration configuration;

  public MeasurementCalculator(final Configuration configuration) {
    this.configuration = configuration;
  }

  /**
   * True only when the components reached from both the from and the to selection are in the list.
   * Having one end inside is not enough.
   */
  public boolean contains(final Measurement measurement,
                          final List<String> componentIds) {
    final ComponentMove from =
                               getPathComponent(measurement.getFromSelection());
    final ComponentMove to =
                             getPathComponent(measurement.getToSelection());
    final boolean fromIn = componentIds.contains(from.getID());
    final boolean toIn = componentIds.contains(to.getID());
    return fromIn && toIn;
  }

  public CoordSys getCoordRelativeTo(
                                     final MeasurementPointSelection pointSelection,
                                     final ComponentMove rel) {
    final ComponentMove mComp = getPathComponent(pointSelection);
    final Plug mPlug = getPlug(pointSelection);
    // Asks rel for the transform of the selected point's plug on the resolved component.
    return rel.getRelativeTransform(null, mComp, mPlug.getID());

  }

  public CoordSys getCoord(
                           final MeasurementPointSelection pointSelection) {
    final ComponentMove fromComponent =
                                        getPathComponent(pointSelection);
    final Plug fromPlug = getPlug(pointSelection, fromComponent);
    final CoordSys fromCoord =
                               fromComponent.getPlugPlacement(fromPlug.getID(), 0);
    return fromCoord;
  }

  /**
   * Looks the point up on the component by the selected point id, so that point must exist on the
   * component.
   */
  private Plug getPlug(
                       final MeasurementPointSelection pointSelection,
                       final ComponentMove fromComponent) {
    final MeasurementPoint point =
                                   fromComponent.getMeasurementPoints().getPoint(
                                     pointSelection.getPoint().getId());
    final Plug fromPlug = point.getPlug();
    return fromPlug;
  }

  public Plug getPlug(
                      final MeasurementPointSelection pointSelection) {
    final ComponentMove component = getPathComponent(pointSelection);
    return getPlug(pointSelection, component);
  }

  private ComponentMove getPathComponent(
                                         final MeasurementPointSelection pointSelection) {
    final String componentId = pointSelection.getComponent().getId();
    final MeasurementElement path = pointSelection.getPath();
    final Component component = configuration.getComponent(componentId);
    // The role path is navigated from the selected component and the result is cast, so the path
    // must end at a ComponentMove.
    return (ComponentMove) component.navigateRolePath(path.getId(), true);
  }

  public Vector3f calculateVector(final Measurement measurement) {
    final Vector3f fromPosition =
        getCoord(measurement.getFromSelection()).getPosition();
    final Vector3f toPosition =
        getCoord(measurement.getToSelection()).getPosition();
    final Vector3f distance = new Vector3f();
    // Gives the vector from the from point to the to point, that is, to minus from. For example,
    // from (1,2,0) and to (4,0,0) give (3,-2,0).
    distance.sub(toPosition, fromPosition);
    return distance;
  }

  /**
   * Gives the signed length of that vector along the projection axis, so swapping from and to
   * flips the sign.
   */
  public Double calculateDist(final Measurement measurement) {
    final Vector3f distance = calculateVector(measurement);
    final String axis = getProjectionAxis(measurement);
    return getDistInPlane(distance, axis);
  }

  private Double getDistInPlane(final Vector3f distance,
          final String axis) {
    final float dist = getCoordinateAlong(distance, axis);
    return (double) dist;
  }

  /**
   * A horizontal measurement is read along the plane's horizontal axis and a vertical one along
   * its vertical axis. getOffsetAxis picks the other axis.
   */
  private String getProjectionAxis(final Measurement measurement) {
    final MeasurementPlane plane = measurement.getPlane();
    return measurement.isHorizontal() ? plane.getHorizontalAxis() : plane
            .getVerticalAxis();
  }

  private String getOffsetAxis(final Measurement measurement) {
    final MeasurementPlane plane = measurement.getPlane();
    return measurement.isHorizontal() ? plane.getVerticalAxis() : plane
            .getHorizontalAxis();
  }

  /**
   * Axis names are x, y or z with an optional leading minus that negates the component. For
   * example, (3,-2,0) along "-y" gives 2. Any other name gives 0.
   */
  private float getCoordinateAlong(final Vector3f vector,
          final String axis) {
    float value = 0.0f;
    if ("x".equals(axis)) { //$NON-NLS-1$
      value = vector.x;
    } else if ("y".equals(axis)) { //$NON-NLS-1$
      value = vector.y;
    } else if ("z".equals(axis)) { //$NON-NLS-1$
      value = vector.z;
    } else if ("-x".equals(axis)) { //$NON-NLS-1$
      value = -vector.x;
    } else if ("-y".equals(axis)) { //$NON-NLS-1$
      value = -vector.y;
    } else if ("-z".equals(axis)) { //$NON-NLS-1$
      value = -vector.z;
    }
    return value;
  }

  public Double calculateLocalOffset(final Measurement measurement) {
    final Double offset = measurement.getOffset();
    final MeasurementPlane plane = measurement.getPlane();
    // Without a global offset, the stored offset is already local and is returned unchanged.
    if (!plane.isGlobalOffset()) {
      return offset;
    }

    final Vector3f fromPosition =
                                  getCoord(measurement.getFromSelection()).getPosition();
    final String axis = getOffsetAxis(measurement);
    final float from = getCoordinateAlong(fromPosition, axis);
    // Turns a global offset into one relative to the from point along the offset axis. For
    // example, an offset of 10 with the from point at 4 on that axis gives 6. The stored offset
    // must be non-null here, as it is unboxed.
    return offset - from;
  }
}
