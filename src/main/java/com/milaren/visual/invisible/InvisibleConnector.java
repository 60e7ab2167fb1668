/*
 * Supplies a visual layer that draws nothing: getVisualController hands out a fresh
 * InvisibleController on each call, no provider is offered and every visual parameter is refused.
 */
package com.milaren.visual.invisible;

import com.milaren.visual.VisualConnector;
import com.milaren.visual.VisualController;
import com.milaren.visual.VisualProvider;
import com.milaren.visual.VisualReader;

/**
 * Terminal connector, used in case of non-visual solutions.
 *
 */
public class InvisibleConnector extends VisualConnector {
  private static final String BANNER = "MilaRen Invisible Connector. Version 1.0.2";

  public InvisibleConnector() {    
    copyright(BANNER);
  }

  @Override
  public VisualController getVisualController(VisualReader visualReader) {
    InvisibleController vizctr = new InvisibleController();
    vizctr.init(this, visualReader);
    return vizctr;
  }

  @Override
  public String toString() {
    return "Terminal VisualConnector for non-visual solutions";
  }

  @Override
  public VisualProvider getVisualProvider() {
    return null;
  }

  @Override
  public boolean setVisualParameter(String name, String value) {
    // Returns false for every name and value, so no parameter is ever accepted.
    return false;
  }
}
