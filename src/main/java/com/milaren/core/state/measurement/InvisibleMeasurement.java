/*
 * Provides a measurement display that accepts every show, hide and label call and does nothing,
 * for use wherever a VisualMeasurement is required but nothing should be drawn.
 */
package com.milaren.core.state.measurement;

import com.milaren.util.geometry.CoordSys;

public class InvisibleMeasurement implements VisualMeasurement {

  @Override
  public void hide() {
    // Do nothing
  }

  @Override
  public void show(final Measurement measurement, final Double offset,
                   final CoordSys csys1, final CoordSys csys2) {
    // Do nothing
  }

  @Override
  public void show(final Measurement measurement, final Double offset,
                   final CoordSys csys1, final CoordSys csys2, final String displayText) {
    // Do nothing
  }

  @Override
  public void setLabelText(final String labelText) {
    //nothing
  }

}
