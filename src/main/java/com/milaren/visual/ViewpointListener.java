package com.milaren.visual;

/**
 * This interface should be implemented by classes listening to viewpoint activation
 */
public interface ViewpointListener
{
  /**
   * value is true when the viewpoint becomes bound and false when it is unbound.
   */
  void setBound(boolean value, double time, Object data);
}
