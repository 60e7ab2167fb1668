package com.milaren.core.frame;

import com.milaren.core.api.BaseComponent;

/**
 * Achieves two things,
 * First of all, it is an additional strategy for checking when a frame has been completed.
 * Secondly, it has the possibility to suspend the frame search for an iteration.
 */
public interface FrameComplete {

  /**
   * The method will return the same as the finish method in the relevant frame type.
   * Additionally, if there is some state that is not used by the parameter and that should make
   * the frame-search pass on the component, this method should return "false".
   * @param component State-component that should be queried as a start point for calculating the frame
   * @return True if no state is missing
   */
  boolean doComplete(BaseComponent component);

}
