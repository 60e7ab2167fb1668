/*
 * Keeps a component group for an owner in two indexes, one by string ID and one by ID number, and
 * mirrors membership into the owner's state vector. add and remove update both maps and then
 * register or unregister the component as a dependant of the state vector. Members must be both
 * GenericComponent and ComponentState, and the owner's state vector must be a StateVectorRules, or
 * the casts throw ClassCastException. clear empties only the two maps and leaves the state vector
 * registrations in place.
 */
package com.milaren.core;

import com.milaren.core.api.Component;
import com.milaren.core.state.StateVectorRules;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupHandler {

    private static final Logger logger = LoggerFactory.getLogger(GroupHandler.class);

    private final Map<String, Component> components;
    /**
     * Keyed by getIDNumber; this map gives ordered listing and lookup by number.
     */
    private final Map<Integer, Component> componentsByNumber;

    private final GenericComponent owner;

    public GroupHandler(GenericComponent owner) {
        this.owner = owner;
        components = new HashMap<>();
        componentsByNumber = new TreeMap<>(); //Using a TreeMap keeps the components ordered by their number
    }

    private void addToState(Component component) {
        ((StateVectorRules) owner.getStateVector()).addDependantComponent((ComponentState) component);

    }
    
    private void removeFromState(Component component) {
        ((StateVectorRules) owner.getStateVector()).removeDependantComponent((ComponentState) component);
    }

    public void add(Component component) {
        // The ID map is written before any check, so the duplicate test reads the value that put
        // returns.
        Component ex_component = components.put(component.getID(), component);
        // A repeated ID stops here, before the number map or the state vector is touched.
        if (ex_component != null) {
            logger.warn("Already added: {} to the group for {}", component, owner);
            return;
        }

        Integer key = getNumberKey((GenericComponent) component);
        ex_component = componentsByNumber.put(key, component);
        // A number collision is only logged: the new component replaces the old one in the number
        // map and is still registered with the state.
        if (ex_component != null) {
            logger.error("DEVERROR - On group for '{}', a component with the same number was added. Existing={}, New={}", new Object[]{owner, ex_component, component});
        } 
        
        addToState(component);
    }

    private Integer getNumberKey(GenericComponent comp) {
        return comp.getIDNumber();
    }

    /**
     * An unknown ID logs at DEV level and returns, so the number map and state are untouched.
     */
    public void remove(Component component) {
        Component ex_component = components.remove(component.getID());
        if (ex_component == null) {
            logger.warn(DebugController.DEV, "Component not in group: {}", component);
            return;
        }
        Integer key = getNumberKey((GenericComponent) component);
        // Removes whatever entry holds this number, which after a collision in add may be a
        // different component.
        componentsByNumber.remove(key);

        removeFromState(component);
        
    }

    public boolean contains(Component c) {
        // containsValue scans every value using equals, so this is linear in group size, unlike
        // containsKey.
        return components.containsValue(c);
    }

    public Component get(String name) {
        return components.get(name);
    }

    public Component get(int number) {
        return componentsByNumber.get(number);
    }

    public List<Component> getComponents() {
        // A new list in ascending number order, so callers may change it without affecting the
        // group.
        return new ArrayList<>(componentsByNumber.values()); //Give the component in a sorted manner
    }

    public Collection<String> getComponentIDs() {
        // A live view of the ID map's keys, so it reflects later add and remove calls.
        return components.keySet();
    }

    /**
     * Clears all components, this is not clearing the full state but merely the
     * components.
     */
    public void clear() {
        components.clear();
        componentsByNumber.clear();
    }

    public int size() {
        // Counts IDs; after a number collision this can exceed the number of entries in the number
        // map.
        return components.size();
    }

    public boolean containsKey(String id) {
        return components.containsKey(id);
    }

    @Override
    public String toString() {
        return components.toString();
    }


}
