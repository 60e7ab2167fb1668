/*
 * Debug visual for one transform; show and hide pass straight to its visual component.
 */
package com.milaren.visual.debug;

import com.milaren.visual.component.VisualComponent;

public class VisualGeoUnit {
  private final VisualComponent visualComponent;

  public VisualGeoUnit(VisualComponent visualComponent) {
    this.visualComponent = visualComponent;
  }
  public void show() {
    visualComponent.show();
  }

  public void hide() {
    visualComponent.hide();
  }
  
}
