/*
 * Describes one constrained variable of a state: its current value, the legal values and the full
 * domain. Setters by value or by value id report success, and it can be unset or reset. Status
 * checks cover illegal, invalid, active and none, and state listeners can be attached to follow
 * its changes.
 */
package com.milaren.core.api;

import com.milaren.core.constants.ControlType;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateListener;
import com.milaren.core.state.ValueStatus;
import com.milaren.util.Selectable;

import java.util.List;

/** Interface for constraint type classes */
public interface StateControl extends Selectable {
  StateValue getValue();

  List<StateValue> getLegalValues();

  List<StateValue> getDomain();

  /**
   * Returns whether the value was accepted; the String overload takes the value's id instead.
   */
  boolean setValue(StateValue value);

  boolean setValue(String valueID);

  void unsetValue();

  void resetValue();

  ControlType getControlType();

  StateConstants.ValueType getValueType();

  ValueStatus getValueStatus();

  boolean isIllegal();

  boolean isInvalid();

  boolean isActive();

  boolean isInDomain(String value);

  boolean isLegalValue(String value);

  boolean isNone();

  void addStateListener(StateListener listener);

  void removeStateListener(StateListener listener);
}
