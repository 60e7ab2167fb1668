/*
 * Keeps a registry of typical components, keyed by each registered state's ID, and links member
 * components to them. A member is recognised by a TypicalIdVar in its state vector, and the ID of
 * that variable's value is looked up in the registry. addMember and removeMember depend on that
 * lookup, and containsTypicalID also requires registration, so a typical must be registered before
 * its members resolve to it.
 */
package com.milaren.core;

import com.milaren.core.api.Component;
import com.milaren.core.api.StateControl;
import com.milaren.core.state.TypicalIdVar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class TypicalController {

   /**
    * Keyed by ComponentState.getID(); registering a second state with the same ID replaces the
    * first.
    */
   private Map<String, ComponentState> masterTypicals = new HashMap<>();

   public void registerTypical(ComponentState componentState) {
      masterTypicals.put(componentState.getID(),componentState);
   }

   public void removeTypical(Component comp) {
      masterTypicals.remove(comp.getID());
   }

   public Map<String, ComponentState> getTypicals() {
      // The live map is returned, so changes made through it alter the registry itself.
      return masterTypicals;
   }

   /**
    * Linear scan over all registered typicals; result order follows the hash map's iteration
    * order, and a type nobody matches gives an empty list.
    */
   public List<ComponentState> getTypicalsByTOA(String toa) {
      ArrayList<ComponentState> result=new ArrayList<>();
      for(ComponentState comp:masterTypicals.values()) {
         if(comp.isTypeOfActor(toa))
            result.add(comp);
      }
      return result;
   }


   public ComponentState getTypicalByID(String typicalmaster) {
      return masterTypicals.get(typicalmaster);
   }

   public void removeMember(ComponentState member) {
      // Does nothing when the member has no TypicalIdVar or its typical ID is not registered.
      Optional<ComponentState> typical=findTypical(member);
      typical.ifPresent(t->t.unregisterTypicalMember(member));
   }

   public void addMember(ComponentState member) {
      Optional<ComponentState> typical=findTypical(member);
      typical.ifPresent(t->t.registerTypicalMember(member));
   }


   public boolean containsTypicalID(Component component, String typicalId) {
      Collection<StateControl> typicalIdVars=getTypicalIdVars(component);
      // True if any TypicalIdVar of the component holds a value whose ID equals typicalId, so a
      // component with several such variables matches on any of them.
      boolean isTypicalIdMatch=typicalIdVars.stream().anyMatch(sc->sc.getValue().getID().equals(typicalId));
      // the typical must also be registered
      Optional<ComponentState> typical=Optional.ofNullable(getTypicalByID(typicalId));
      return typical.isPresent() && isTypicalIdMatch;
   }

   public static Optional<TypicalIdVar> isTypicalMember(Component component) {
      return component.
            getStateVector().
            getAllVariables().parallelStream().
            filter(v->v instanceof TypicalIdVar).
            findFirst().
            map(TypicalIdVar.class::cast);
   }

   public static Set<StateControl> getTypicalIdVars(Component component) {
      return component.
            getStateVector().
            getAllVariables().parallelStream().
            filter(v->v instanceof TypicalIdVar).
            collect(Collectors.toSet());
   }

   public Optional<ComponentState> findTypical(Component component) {
      // Only one TypicalIdVar is used here; any further ones are ignored.
      Optional<? extends StateControl> typicalId=component
            .getStateVector()
            .getAllVariables()
            .parallelStream()
            .filter(v->v instanceof TypicalIdVar)
            .findFirst();
      // Empty when no TypicalIdVar exists or its value's ID has no registered typical.
      Optional<ComponentState> typical=Optional.ofNullable(typicalId.isPresent() ? masterTypicals.get(typicalId.get().getValue().getID()) : null);
      return typical;
   }
}
