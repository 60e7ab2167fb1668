/*
 * Holds a named set of facade components plus an optional data object of any type, handing the
 * components out as facades, as unwrapped BaseComponent objects or as id strings.
 */
package com.milaren.exporter.dte;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.facade.FacadeComponent;
import com.milaren.core.facade.FacadeUtils;
import com.milaren.util.CollectionInitializer;
import com.milaren.util.SelectableUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Group {

  private final static Logger logger = LoggerFactory.getLogger("com.milaren.exporter.dte.Group");

  private final String id;
  /**
   * Starts as Collections.emptyList(), which rejects add, so each add goes through
   * CollectionInitializer.newIfEmpty first.
   */
  private List<FacadeComponent> components = Collections.emptyList();
  private Object dataobject = null;

  public void setDataObject(Object obj){
    this.dataobject = obj;
  }

  public Object getDataObject(){
    return this.dataobject;
  }

  public Group(String id){
    this.id = id;
  }

  public String getID(){
    return id;
  }

  /**
   * A null component is logged and ignored rather than stored.
   */
  public void addComponent(FacadeComponent comp){
    if(comp==null){
      logger.error("unable to add a null component");
      return;
    }

    components = CollectionInitializer.newIfEmpty(components);
    components.add(comp);
  }

  public void addComponents(List<FacadeComponent> comps){
    if(comps==null){
      logger.error("unable to add a null component list");
      return;
    }

    components = CollectionInitializer.newIfEmpty(components);
    components.addAll(comps);
  }

  public List<BaseComponent> getComponents(){
    return FacadeUtils.unwrapFacadeComponents(components);
  }

  /**
   * Returns the field itself, so the caller's changes change this group; before any add it is the
   * unmodifiable empty list.
   */
  public List<FacadeComponent> getFacadeComponents(){
    return components;
  }

  public Collection<String> getComponentIds(){
    return SelectableUtils.toStringList(components);
  }

  public final boolean contains(FacadeComponent comp){
    return components.contains(comp);
  }

  @Override
  public String toString(){
    return "id: "+id+", components: "+components.toString();
  }
}
