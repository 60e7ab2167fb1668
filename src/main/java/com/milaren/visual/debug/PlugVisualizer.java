/*
 * Shows and hides debug visuals for each component's plugs, kept as one list per component id and
 * built lazily through the factory. Showing all builds lists for every configured component, and
 * showing the current one builds just its list. Hiding first drops the lists of components gone
 * from the configuration.
 */
package com.milaren.visual.debug;

import com.milaren.core.GenericComponent;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Component;
import com.milaren.core.api.Configuration;
import com.milaren.core.connection.plug.Plug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PlugVisualizer extends GeometryVisualizer {
  private final VisualPlugFactory factory;
  private final Map<String,List<VisualPlug>> visuals = new HashMap<String,List<VisualPlug>>();
  private final Configuration configuration;

  public PlugVisualizer(VisualPlugFactory factory, Configuration configuration) {
    this.factory = factory;
    this.configuration = configuration;
  }

  @Override
  protected void doHide() {
    removeDeleted();
    for (List<VisualPlug> list :  visuals.values()) {
      for (VisualPlug visual : list) {
        visual.hide();
      }
    }
  }

  @Override
  protected void doShowAll(BaseComponent component) {
    addAllMissing();
    for (List<VisualPlug> list :  visuals.values()) {
      for (VisualPlug visual : list) {
        visual.show();
      }
    }
  }

  @Override
  protected void doShowCurrent(BaseComponent component) {
    addMissing(component);
    // addMissing has just stored a list for this id, possibly empty, so the lookup finds one.
    for (VisualPlug visual : visuals.get(component.getID())) {
      visual.show();
    }
  }

  private void removeDeleted() {
    for (Iterator<String> iterator = visuals.keySet().iterator(); iterator.hasNext();) {
      String id = iterator.next();
      Component component = configuration.getComponent(id);
      if (component == null) {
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

  private void addMissing(BaseComponent compont) {
    // The component must be a GenericComponent, or this cast throws.
    String id = ((GenericComponent) compont).getID();
    if (visuals.containsKey(id)) 
      return;
    List<VisualPlug> list = new ArrayList<VisualPlug>();
    List<Plug> plugs = (((GenericComponent) compont)).getPlugger().getPlugs();
    for (Plug plug : plugs) {
      VisualPlug visual = factory.create(plug);
      // Plugs the factory gives no visual for are skipped; a component with no plugs still gets an
      // empty list.
      if (visual != null)
        list.add(visual);
    }
    visuals.put(id, list);
  }  
}
