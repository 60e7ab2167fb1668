/*
 * Shows and hides debug visuals for the transforms of each component's geometry, kept per
 * component id and created lazily through the factory. Showing all first builds visuals for every
 * configured component, and showing the current one builds only its entry. Hiding first drops
 * entries whose component has left the configuration, then hides the rest.
 */
package com.milaren.visual.debug;

import com.milaren.core.GenericComponent;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Component;
import com.milaren.core.api.Configuration;
import com.milaren.core.geometry.GeoComponent;
import com.milaren.core.geometry.Transform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GeoUnitVisualizer extends GeometryVisualizer {
  private final VisualGeoUnitFactory factory;
  /**
   * Maps a component id to its transform visuals; an entry is built once and reused until its
   * component is removed.
   */
  private final Map<String,List<VisualGeoUnit>> visuals = new HashMap<String,List<VisualGeoUnit>>();
  private final Configuration configuration;

  public GeoUnitVisualizer(VisualGeoUnitFactory factory, Configuration configuration) {
    this.factory = factory;
    this.configuration = configuration;
  }

  @Override
  protected void doHide() {
    removeDeleted();
    for (List<VisualGeoUnit> list :  visuals.values()) {
      for (VisualGeoUnit visual : list) {
        visual.hide();
      }
    }
  }

  @Override
  protected void doShowAll(BaseComponent component) {
    addAllMissing();
    for (List<VisualGeoUnit> list :  visuals.values()) {
      for (VisualGeoUnit visual : list) {
        visual.show();
      }
    }
  }

  @Override
  protected void doShowCurrent(BaseComponent component) {
    addMissing(component);
    
    List<VisualGeoUnit> geoUnits = visuals.get(component.getID());
    
    // There might be no geoUnits registered for a component without GeoComponent
    if (geoUnits != null) {
      for (VisualGeoUnit visual : geoUnits) {
        visual.show();
      }
    }
  }

  private void removeDeleted() {
    for (Iterator<String> iterator = visuals.keySet().iterator(); iterator.hasNext();) {
      String id = iterator.next();
      Component component = configuration.getComponent(id);
      if (component == null) {
        // Removing through the iterator is what allows deleting from the key set during this loop.
        iterator.remove();
      }
    }
  }

  private void addAllMissing() {
    List<Component> selectableComponents = configuration.getAllComponents();
    for (Component component : selectableComponents) {
      addMissing(component);
    }
  }

  private void addMissing(BaseComponent component) {
    // The component must be a GenericComponent, or this cast throws.
    String id = (((GenericComponent)component)).getID();
    if (visuals.containsKey(id)) 
      return;

    GeoComponent geoComponent = component.getGeoComponent();
    // Nothing is stored here, so a component without geometry is checked again on each call and
    // doShowCurrent finds no list.
    if (geoComponent == null) {
      return;
    }
    
    Iterable<Transform> transforms = geoComponent.getTransforms();
    List<VisualGeoUnit> list = new ArrayList<VisualGeoUnit>();
    for (Transform transform : transforms) {
      VisualGeoUnit visual = factory.create(transform);
      // Transforms for which the factory returns no visual are left out of the list.
      if (visual != null)
        list.add(visual);
    }
    visuals.put(id, list);
  }

}
