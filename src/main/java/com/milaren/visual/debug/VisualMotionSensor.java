/*
 * Debug visual for one motion sensor; show and hide pass straight to its visual component.
 */
package com.milaren.visual.debug;

import com.milaren.visual.component.VisualComponent;

public class VisualMotionSensor {
  private final VisualComponent visualComponent;

  public VisualMotionSensor(VisualComponent visualComponent) {
    this.visualComponent = visualComponent;
  }

  public void show() {
    visualComponent.show();
  }

  public void hide() {
    visualComponent.hide();
  }

}
