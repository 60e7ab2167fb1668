/*
 * Builds a plug's debug visual; PlugVisualizer leaves out null results.
 */
package com.milaren.visual.debug;

import com.milaren.core.connection.plug.Plug;

public interface VisualPlugFactory {
  public VisualPlug create(Plug plug);
}
