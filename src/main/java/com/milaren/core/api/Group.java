/*
 * Defines a group as a BaseComponent that holds components, lets them be added, removed and
 * checked by id, and exposes a Movable.
 */
package com.milaren.core.api;

import com.milaren.core.Movable;

import java.util.List;

/** Interface for groups of components */
public interface Group extends BaseComponent {
  void addComponent(Component component);

  void removeComponent(Component component);

  List<Component> getComponents();

  Movable getMover();

  boolean contains(String id);
}
