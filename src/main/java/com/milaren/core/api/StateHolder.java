/*
 * Describes an object that owns a StateVector and tells which kind of holder it is through
 * StateHolderType. It offers hooks to finish and check its state, and structure listeners.
 */
package com.milaren.core.api;

import com.milaren.core.event.StructureListener;
import com.milaren.core.state.StateVector;
import com.milaren.util.Selectable;

/** StateHolder */
public interface StateHolder extends Selectable {

  /**
   * STATE_NOT_SET is a plain int, while the other constants are aliases for the enum values below.
   */
  int STATE_NOT_SET = 0;
  StateHolderType STATE_COMPONENT = StateHolderType.Component;
  StateHolderType STATE_GROUP = StateHolderType.Group;
  StateHolderType STATE_WORLD = StateHolderType.World;
  StateHolderType STATE_SYSTEM = StateHolderType.System;

  StateVector getStateVector();

  StateHolderType getHolderType();

  String getTypeID();

  boolean finishState();

  int checkState();

  void addStructureListener(StructureListener changeeventlistener);

  void removeStructureListener(StructureListener changeeventlistener);

  boolean isResetting();

  enum StateHolderType {
    System,
    World,
    Group,
    Component;

    /**
     * Returns the constant's name in lower case; for example, World gives "world".
     */
    public String getId() {
      return name().toLowerCase();
    }

    public boolean isComponent() {
      return this == Component;
    }

    public boolean isGroup() {
      return this == Group;
    }

    public boolean isWorld() {
      return this == World;
    }

    /**
     * In this expression, System resolves to the enum constant, not to java.lang.System.
     */
    public boolean isSystem() {
      return this == System;
    }
  };
}
