/*
 * Provides shared StateValue constants, each built once from a fixed string through
 * StateValueFactory.string, so code can compare against common values such as TRUE, FALSE, NONE
 * and UNASSIGNED.
 */
package com.milaren.core.api;

import com.milaren.core.state.value.StateValueFactory;
import com.milaren.util.Selectable;

/** StateValue */
public interface StateValue extends Selectable {

  public static final StateValue FALSE = StateValueFactory.string("FALSE");
  public static final StateValue TRUE = StateValueFactory.string("TRUE");
  public static final StateValue NONE = StateValueFactory.string("NONE");
  public static final StateValue ALL_STRINGS = StateValueFactory.string("All strings");
  public static final StateValue UNASSIGNED = StateValueFactory.string("Unassigned");
  public static final StateValue NOT_APPLICABLE = StateValueFactory.string("Not Applicable");
}
