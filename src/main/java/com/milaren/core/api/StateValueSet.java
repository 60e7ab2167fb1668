/*
 * Describes a set of state values, with a membership test, a discreteness flag and a list form.
 */
package com.milaren.core.api;

import java.util.List;

/** StateValueSet */
public interface StateValueSet {
  boolean isIn(StateValue value);

  boolean isDiscrete();

  List<StateValue> getList();
}
