/*
 * Builds the debug visual for a transform; GeoUnitVisualizer leaves out null results.
 */
package com.milaren.visual.debug;

import com.milaren.core.geometry.Transform;

public interface VisualGeoUnitFactory {
  public VisualGeoUnit create(Transform transform);
}
