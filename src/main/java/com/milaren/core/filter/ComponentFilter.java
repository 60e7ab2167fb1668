package com.milaren.core.filter;

import com.milaren.core.api.BaseComponent;

/**
 * Makes it possible to filter components out of queries.
 */
public interface ComponentFilter {

  /**
   * Accept a component.
   * @param component Component to check
   * @return true if the component should be accepted
   */
  boolean accept(BaseComponent component);

}
