/*
 * Declares the contract of the live configuration model. It creates, looks up, groups and deletes
 * components by string or int id, and exposes the world, system and group containers,
 * measurements, measurement planes and a motion manager. Listeners for picks, structure changes
 * and state changes are added and removed here. componentPicked takes the picked BaseComponent.
 * getStatus reports which phase the model is in, as one of the STATUS_ codes.
 */
package com.milaren.core.api;

import com.milaren.core.ComponentBase;
import com.milaren.core.ComponentGroup;
import com.milaren.core.ComponentState;
import com.milaren.core.GenericComponent;
import com.milaren.core.SystemComponent;
import com.milaren.core.WorldComponent;
import com.milaren.core.event.PickEventListener;
import com.milaren.core.event.StateListener;
import com.milaren.core.event.StructureListener;
import com.milaren.core.state.measurement.Measurement;
import com.milaren.core.state.measurement.plane.MeasurementPlanes;
import com.milaren.motion.MotionManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** configuration model of system elements */
public interface Configuration {

  /**
   * Status codes returned by getStatus, each a distinct int from 0 to 6, so callers compare
   * against these names rather than against literals.
   */
  int STATUS_INITIALIZING = 0;
  int STATUS_READY = 1;
  int STATUS_LOADING = 2;
  int STATUS_RESETTING = 3;
  int STATUS_CREATING_COMPONENT = 4;
  int STATUS_POSTLOADING = 5;
  int STATUS_SHUTDOWN = 6;

  int getStatus();

  void reset();

  void clearConfiguration();

  /**
   * @return The unique id of the new component
   */
  String insertComponent(String typeid);

  Component createComponent(String id);

  void deleteFromWorld(Component comp);

  ViewpointController getViewpointController();

  BaseComponent getStateHolder(String id);

  WorldComponent getWorldComponent();

  /** Return SystemComponent of current Configuration. */
  SystemComponent getSystemComponent();

  ComponentGroup getWorldGroup();

  Component getComponent(String id);

  /**
   * Overload that looks a component up by an int id instead of the string id.
   */
  Component getComponent(int id);

  ComponentGroup getGroup(String id);

  /**
   * The index selects one of several components found under the given type-of-actor id.
   */
  GenericComponent getComponentFromToa(String id, int index);

  List<BaseComponent> getTOAComponents(String id);

  Iterator getSelectableComponentsIterator();

  List<ComponentBase> getSelectableComponents();

  List<Component> getAllComponents();

  Iterable<ComponentGroup> getGroupsIterator();

  List<ComponentGroup> getAllGroups();

  Collection<String> getGroupIds();

  void addPickedEventListener(PickEventListener pickeventlistener);

  void removePickedEventListener(PickEventListener pickeventlistener);

  void componentPicked(BaseComponent stateholder);

  void addStructureListener(StructureListener changeeventlistener);

  void removeStructureListener(StructureListener changeeventlistener);

  void addStateListener(StateListener statelistener);

  void removeStateListener(StateListener statelistener);

  boolean finishConfiguration();

  MeasurementPlanes getMeasurementPlanes();

  void addMeasurement(Measurement measurement);

  MotionManager getMotionManager();

  List<Measurement> getMeasurements();

  void deleteMeasurement(Measurement measurement);

  /**
   * Creates by type id like insertComponent, but also takes initial values keyed by string.
   */
  Component createComponentWithInitvalues(String typeID, Map<String, String> initvalues);

  /** all GenericComponent IDs including BaseComponents in a groups */
  Collection<String> getAllGenericComponentIDs();

  /** all GenericComponents including BaseComponents in a groups */
  List<BaseComponent> getAllGenericComponents();

  /**
   * Maps a collection of id strings to the matching components.
   */
  List<BaseComponent> resolveComponents(Collection<String> valueCollection);

  List<Component> getRootComponents();

  ComponentState getCurrentComponent();
}
