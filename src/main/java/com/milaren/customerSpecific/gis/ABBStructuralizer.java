/*
 * Builds a Structure of top-level elements from a chain of bay holders and busbar holders linked
 * by left and right roles through ConfigAPI. createStructure resets the shared counters and type
 * lists, finds the leftmost chain member, and makes each member a top-level element with a
 * readable ID, then adds a root for the world component. Each root is filled by recursing through
 * its roles: holder types are dropped, exit components become roots of their own, and everything
 * else is attached under the current root once.
 */
package com.milaren.customerSpecific.gis;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.ConfigAPI;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVar;
import com.milaren.core.structuralizer.Structure;
import com.milaren.core.structuralizer.StructureElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ABBStructuralizer {

  private final static Logger logger = LoggerFactory.getLogger("com.milaren.customerSpecific.gis.ABBStructuralizer");

  private final static String TOA_BAY_HOLDER = "holder.bay";
  private final static String TOA_BUSBAR_HOLDER = "holder.bus";
  private final static String TOA_EXIT = "exit";
  private final static String TOA_WORLD = "world";

  private final static String VAR_BUSBAR_SEGMENT = "busBarSegment";
  private final static String VAR_BUSBAR_END = "busBarEnd";
  
  private final static String BAYHOLDER_PREVIOUS = "connection_left";
  private final static String BAYHOLDER_NEXT = "connection_right";

  private final static String BUSBAR_PREVIOUS = "connection_left";
  private final static String BUSBAR_NEXT = "connection_right";

  private final ConfigAPI api;
  
  public ABBStructuralizer(ConfigAPI api) {
    this.api = api;
  }

  /**
   * Returns the leftmost chain member, or "NONE" when no bay holder exists. It starts at the first
   * bay holder in getAllComponents order and follows previous links until a member's previous is
   * "none". That member is the answer if it is a bay holder, otherwise its next neighbour is.
   * Example: chain bus0, bay1, bus1, bay2, starting at bay2, walks bus1, bay1, bus0; bus0 has no
   * previous and is not a bay holder, so bay1 is returned.
   */
  private String getFirstComponent() {
    String firstTOA = TOA_BAY_HOLDER;
    String comp = null;

    // find any bay holder, then walk left to the start of the chain
    Collection components = api.getAllComponents();
    Iterator iterator = components.iterator();
    while (iterator.hasNext()) {
      String c = (String) iterator.next();
      if (api.isTypeOfActor(c, firstTOA)) {
        comp= c;
        break;
      }
    }
    if (comp==null)
      return "NONE";
    
    String firstComponent = null;
    while (firstComponent == null) {
      String prevComp = this.getPreviousComponent(comp);

      if (prevComp.equalsIgnoreCase("none")) {
        if (api.isTypeOfActor(comp, firstTOA)) {
          firstComponent = comp;
        } else {
          firstComponent = this.getNextComponent(comp);
        }
      }

      comp = prevComp;
    }

    return firstComponent;
  }

  private static final int PREVIOUS = 0;
  private static final int NEXT = 1;

  /**
   * Picks the left or right role from the holder type and returns the component filling it; any
   * other type is logged and gives null.
   */
  private String getNeighbourComponent(String comp, int direction) {
    String neighbourVar = null;
    String parentVar = null;
    String childVar = null;

    if (api.isTypeOfActor(comp, TOA_BAY_HOLDER)) {
      parentVar = BAYHOLDER_PREVIOUS;
      childVar = BAYHOLDER_NEXT;
    } else if (api.isTypeOfActor(comp, TOA_BUSBAR_HOLDER)) {
      parentVar = BUSBAR_PREVIOUS;
      childVar = BUSBAR_NEXT;
    } else {
      logger.error("unexpected type of actor: {}", api.getTypeOfActor(comp));
      return null;
    }

    if (direction==PREVIOUS) {
      neighbourVar = parentVar;
    }

    if (direction==NEXT) {
      neighbourVar = childVar;
    }

    String neighbour = api.getComponentFromRole(comp, neighbourVar);
    return neighbour;
  }

  private String getNextComponent(String comp) {
    return getNeighbourComponent(comp, NEXT);
  }

  private String getPreviousComponent(String comp) {
    return getNeighbourComponent(comp, PREVIOUS);
  }

  /**
   * Maps a type-of-actor name to a one-element int array with the last number handed out for that
   * type; the array is bumped in place, so no re-put is needed.
   */
  private HashMap counters = null;

  /**
   * Numbers elements per type in call order: the first of a type gets "1", the next "2". Only
   * branches that call this use up a number, so busbar ends do not shift the BBS numbering.
   */
  private String getRootID(StructureElement element) {
    String toa = api.getTypeOfActor(element.getObject());

    if (!counters.containsKey(toa)) {
      int[] arr = new int[] { 1 };
      counters.put(toa, arr);
      return ""+arr[0];
    }

    int[] arr = (int[])counters.get(toa);
    arr[0]++;
    return ""+arr[0];
  }

  private List excludeList = null;
  private List rootComponentList = null;

  /**
   * Roles backed by a FAKEME or PARENT state variable are skipped so the walk does not climb back
   * up; a missing state holder is logged but its role is still followed, and roles resolving to
   * null or "none" are ignored.
   */
  private void addSubComponents(String comp, StructureElement root, Structure struct) {

    List children = this.api.getAllRoles(comp);
    Iterator iter = children.iterator();
    while (iter.hasNext()) {

      String childRole = (String) iter.next();

      BaseComponent gcomp = api.getManager().getConfiguration().getStateHolder(comp);

      StateVar var;
      if (gcomp == null) {
        logger.error("component not found : {}", comp);
      } else if (gcomp.getStateVector().existVar(childRole)) {
        var = gcomp.getStateVector().getVar(childRole);

        if (var.getVarType() == StateConstants.VarType.FAKEME ||
            var.getVarType() == StateConstants.VarType.PARENT)
          continue;
      }

      String child = api.getComponentFromRole(comp, childRole);

      if (child==null)
        continue;

      if (child.equalsIgnoreCase("none"))
        continue;


      addSubComponent(child, root, struct);
    }
  }

  /**
   * Busbar holders with neither a segment nor an end, and bay holders without a bay, get no
   * element at all.
   */
  private void addRootComponent(String comp, Structure struct) {

    if (api.isTypeOfActor(comp, TOA_BUSBAR_HOLDER)) {
      String role = (String)api.getComponentFromRole(comp, VAR_BUSBAR_SEGMENT);
      if (role==null || role.equalsIgnoreCase("none")) {

        role = (String)api.getComponentFromRole(comp, VAR_BUSBAR_END);
        if (role==null || role.equalsIgnoreCase("none"))
          return;
      }
    }

    if (api.isTypeOfActor(comp, TOA_BAY_HOLDER)) {
      String role = (String)api.getComponentFromRole(comp, "bay");
      if (role==null || role.equalsIgnoreCase("none"))
        return;
    }

    // The element is top-level before the type check, so a component without a type stays in the
    // structure with no ID and no children.
    StructureElement root = struct.newElement(comp);
    struct.makeToplevel(root);

    String type = api.getType(comp);
    if (type==null) {
      logger.error("could not find a component type for {}", comp );
      return;
    }

    if (api.isTypeOfActor(comp, TOA_EXIT)) {
      String bayName = api.getValueAsString(comp, "GIS_BAY_NAME");
      root.setID("Exit"+getRootID(root)+" on "+bayName);

    } else if (api.isTypeOfActor(comp, TOA_BUSBAR_HOLDER)) {
      String leftNeighbour = getPreviousComponent(comp);
      String rightNeighbour = getNextComponent(comp);

      String leftHide = api.getValueAsString(leftNeighbour, "hide");
      String rightHide = api.getValueAsString(rightNeighbour, "hide");
      String name = null;

      // A neighbour whose "hide" is "-1" marks this holder as a busbar end. Otherwise it takes the
      // next BBS number plus the right neighbour's bay name, e.g. the second middle holder beside
      // bay Q1 becomes "BBS-2 left of Q1".
      if (leftHide!=null && leftHide.equals("-1")) {
        name = "Left busbar end";
      } else if (rightHide!=null && rightHide.equals("-1")) {
        name = "Right busbar end";
      } else {

        String role = api.getComponentFromRole(rightNeighbour, "bay");
        name = "BBS-"+getRootID(root);
        if (role != null && !role.equalsIgnoreCase("NONE")) {
          name = name + " left of " + api.getValueAsString(role, "GIS_BAY_NAME");
        }
      }
      root.setID(name);

    } else if (api.isTypeOfActor(comp, TOA_BAY_HOLDER)) {
      String role = api.getComponentFromRole(comp, "bay");
      String bayName = api.getValueAsString(role, "GIS_BAY_NAME");
      root.setID("Bay " + getRootID(root)+" - "+bayName);

    } else if (api.isTypeOfActor(comp, TOA_WORLD)) {
      root.setID("GIS");
    } else {
      logger.error("unexpected toa for root component {}. Toa was {}", comp, api.getTypeOfActor(comp) );
      root.setID(getRootID(root));
    }

    addSubComponents(comp, root, struct);
  }

  /**
   * Excluded holder types are dropped and root types start their own top-level element; the
   * containsElement check stops recursion on shared or cyclic references.
   */
  private void addSubComponent(String comp, StructureElement root, Structure struct) {

    // Filter out unwanted subcomponents
    Iterator excludeToas = excludeList.iterator();
    while( excludeToas.hasNext() ) {
      String excludeToa = (String) excludeToas.next();
      if ( api.isTypeOfActor(comp, excludeToa)) {
        return;
      }
    }

    // Check if the subcomponent is a root component
    Iterator rootComps = rootComponentList.iterator();
    while( rootComps.hasNext() ) {
      String rootToa = (String) rootComps.next();
      if (api.isTypeOfActor(comp, rootToa)) {
        addRootComponent(comp, struct);
        return;
      }
    }

    // If we make it here, the component is not an exclusion type, so add
    // it as a child to the root component
    if (struct.containsElement(comp))
      return;

    struct.newElement(comp, root);

    addSubComponents(comp, root, struct);
  }

  /**
   * Must run before the other methods, since these fields start as null; running it on each
   * createStructure restarts numbering at 1.
   */
  private void initialize() {
    counters = new HashMap();
    excludeList = new ArrayList();
    rootComponentList = new ArrayList();

    rootComponentList.add(TOA_EXIT);

    excludeList.add(TOA_BAY_HOLDER);
    excludeList.add(TOA_BUSBAR_HOLDER);
  }

  public Structure createStructure() {
    initialize();

    Structure struct = new Structure();

    String comp = getFirstComponent();

    // When no bay holder exists the loop is skipped and only the world root is built.
    while (!comp.equalsIgnoreCase("none")) {
      addRootComponent(comp, struct);
      comp = getNextComponent(comp);
    }

    addRootComponent("world", struct);

    return struct;
  }

}
