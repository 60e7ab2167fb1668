/*
 * Extends a state control so its value is a Component, with that component's Connection. Legality
 * is judged on the component's type id.
 */
package com.milaren.core.api;

import com.milaren.core.connection.Connection;

public interface Role extends StateControl {
  Component getComponentValue();

  Connection getConnection();

  boolean setComponent(Component component);

  /**
   * Delegates to isLegalValue with comp.getTypeID(), so legality depends only on the type, and a
   * null comp throws NullPointerException.
   */
  public default boolean isLegalComponent(Component comp) {
    return isLegalValue(comp.getTypeID());
  }
}
