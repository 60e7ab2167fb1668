/*
 * Three-state visibility switch: setState hides using the previous state, then shows using the new
 * one, so going from SHOW to SHOWCURRENT calls doHide and then doShowCurrent.
 */
package com.milaren.visual.debug;

import com.milaren.core.api.BaseComponent;

public abstract class GeometryVisualizer {
  /**
   * HIDE shows nothing, SHOW shows every item, and SHOWCURRENT shows only the given component's.
   */
  public enum Visibility { HIDE, SHOW, SHOWCURRENT };
  
  private Visibility state = Visibility.HIDE;

  protected abstract void doHide();

  protected abstract void doShowAll(BaseComponent current);

  protected abstract void doShowCurrent(BaseComponent current);

  
  public void setState(Visibility nextState, BaseComponent current) {
    hide();
    this.state = nextState;
    show(current);
  }
  
  private void hide() {
    if (state == Visibility.HIDE)
      return;
    doHide();
  }

  private void show(BaseComponent current) {
    if (state == Visibility.HIDE)
      return;
    if (state == Visibility.SHOW) { 
      doShowAll(current);
      return;
    }
    // state == SHOWCURRENT
    if (current != null) {
      doShowCurrent(current);
    }
  }

}
