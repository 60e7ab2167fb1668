/*
 * Holds one measurement between two selected points, projected in a selected plane, together with
 * the groups it belongs to, an automatic-offset switch and a validity flag. Offset, plane and
 * orientation are all read through the plane selection, so replacing that selection changes all
 * three at once.
 */
package com.milaren.core.state.measurement;

import com.milaren.core.state.measurement.plane.MeasurementPlane;
import com.milaren.core.state.measurement.plane.MeasurementPlaneSelection;

import java.util.Collection;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Measurement {
  private static final Logger logger = LoggerFactory
                                                    .getLogger(Measurement.class);
  public static final String DEFAULT_GROUP = "standard";
  private MeasurementPointSelection from;
  private MeasurementPointSelection to;
  private MeasurementPlaneSelection plane;
  private boolean automaticOffset = false;
  private boolean valid = true;

  private final Collection<String> groups;

  /**
   * Works on copies of the three selections, so later changes to the caller's objects do not reach
   * this measurement. It starts in the standard group only.
   */
  public Measurement(final MeasurementPointSelection from,
      final MeasurementPointSelection to, final MeasurementPlaneSelection plane) {
    this.from = new MeasurementPointSelection(from);
    this.to = new MeasurementPointSelection(to);
    this.plane = new MeasurementPlaneSelection(plane);
    this.groups = new HashSet<String>();
    this.groups.add(DEFAULT_GROUP);
  }

  public Measurement(final MeasurementPointSelection from,
      final MeasurementPointSelection to, final MeasurementPlaneSelection plane,
      final Collection<String> groups) {
    this.from = new MeasurementPointSelection(from);
    this.to = new MeasurementPointSelection(to);
    this.plane = new MeasurementPlaneSelection(plane);
    // Unlike the other constructor, the group collection is kept as given, so the caller and this
    // measurement share membership changes, and no default group is added.
    this.groups = groups;
  }

  /**
   * @category api
   */
  public MeasurementPointSelection getFromSelection() {
    return this.from;
  }

  /**
   * @category api
   */
  public MeasurementPointSelection getToSelection() {
    return this.to;
  }

  /**
   * @category api
   */
  public Double getOffset() {
    return this.plane.getOffset();
  }

  /**
   * @category api
   */
  public MeasurementPlane getPlane() {
    return this.plane.getPlane();
  }

  /**
   * @category api
   */
  public OrientationElement getOrientation() {
    return this.plane.getOrientation();
  }

  /**
   * @category api
   */
  public boolean isHorizontal() {
    // Horizontal only when the orientation id is exactly "horizontal". Any other id is read along
    // the vertical axis by the calculator.
    return "horizontal".equals(this.plane.getOrientation().getId()); //$NON-NLS-1$
  }

  /*
   * Setters
   */
  /**
   * @category api
   */
  public void setPlaneSelection(final MeasurementPlaneSelection plane) {
    // The setters store the given selection itself, not a copy as the constructors do.
    this.plane = plane;
  }

  /**
   * @category api
   */
  public void setFromSelection(final MeasurementPointSelection point) {
    this.from = point;
  }

  /**
   * @category api
   */
  public void setToSelection(final MeasurementPointSelection point) {
    this.to = point;
  }

  /**
   * @category api
   */
  public MeasurementPlaneSelection getPlaneSelection() {
    return this.plane;
  }

  /**
   * @category api
   */
  public Collection<String> getGroups() {
    return this.groups;
  }

  public boolean isOffsetAutomatic() {
    return this.automaticOffset;
  }

  public void setAutoOffset(final boolean enable) {
    this.automaticOffset = enable;
  }

  @Override
  public String toString() {
    return "from: [" + this.from + "]" + ", to: [" + this.to + "]"
            + ", plane: [" + this.plane + "]";
  }

  /**
   * Validity only ever goes from true to false, since nothing here sets it back.
   */
  public void invalidate() {
    this.valid = false;
  }
  public boolean isValid(){
    return valid;
  }
}
