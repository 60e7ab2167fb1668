package com.milaren.core.state.measurement;

/**
 * No-op VisualMeasurementPoint. It never reports itself selected or showing, and selection and
 * mouse input are ignored.
 */
public class InvisibleMeasurementPoint implements VisualMeasurementPoint {

  @Override
  public void hide() {
    // Do nothing
  }

  @Override
  public boolean isSelected() {
    return false;
  }

  @Override
  public boolean isShowing() {
    return false;
  }

  @Override
  public void show() {
    // Do nothing
  }

  @Override
  public void unSelect() {
    // Do nothing
  }

  @Override
  public void pick(final double time) {
    // Do nothing
  }

  @Override
  public void mouseOver(final boolean isOver, final double time) {
    // Do nothing
  }

  @Override
  public void mousePressed(final boolean pressed, final double time) {
    // Do nothing
  }

  @Override
  public void selectAsFromPoint() {
    // Do nothing
  }

  @Override
  public void selectAsToPoint() {
    // Do nothing
  }

  @Override
  public void setActiveAsFromPoint() {
    // Do nothing
    
  }

  @Override
  public void setActiveAsToPoint() {
    // Do nothing
  }

}
