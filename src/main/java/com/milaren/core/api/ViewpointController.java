/*
 * Controls the visualisation viewpoint: steps to the next, current or previous viewpoint, picks
 * one by id, sets zoom, and reads the current orientation.
 */
package com.milaren.core.api;

import com.milaren.util.geometry.Rotation;

/** Controller class for viewpoints in visualisation layer. */
public interface ViewpointController {

  void nextViewpoint();

  void thisViewpoint();

  void prevViewpoint();

  void setViewpoint(String id);

  void setZoom(float level);

  Rotation getCurrentOrientation();

  void setRelative(Component comp, boolean relative);
}
