package com.milaren.core.filter;

import com.milaren.core.api.BaseComponent;

/**
 * Returns true for all input components.
 */
public class AcceptAllFilter implements ComponentFilter {

  /**
   * The argument is never read, so a null component is accepted too.
   */
  @Override
  public boolean accept(BaseComponent ignore) {
    return true;
  }

}
