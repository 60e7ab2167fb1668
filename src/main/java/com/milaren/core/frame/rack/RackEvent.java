/*
 * Pairs a behavior trigger with the components it concerns and the owning component.
 */
package com.milaren.core.frame.rack;

import com.google.common.base.MoreObjects;
import com.milaren.core.ComponentState;
import com.milaren.core.frame.rack.behaviors.BehaviorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class RackEvent
{
    private final BehaviorManager.BehaviorTrigger trigger;
    private final Collection<ComponentState> components;
    private final ComponentState owner;

    RackEvent(BehaviorManager.BehaviorTrigger t, Collection<ComponentState> components, ComponentState owner)
    {
        this.trigger = t;
        // The collection is stored as passed, so the caller and the event share it.
        this.components = components;
        this.owner = owner;
    }

    RackEvent(BehaviorManager.BehaviorTrigger t, ComponentState component, ComponentState owner)
    {
        // A single component is wrapped in a new mutable ArrayList.
        this(t, new ArrayList<>(Arrays.asList(component)), owner);
    }

    public Collection<ComponentState> getComponents()
    {
        return components;
    }

    public BehaviorManager.BehaviorTrigger getTrigger()
    {
        return trigger;
    }

    public ComponentState getOwner()
    {
        return owner;
    }

    @Override
    public String toString()
    {

        // Only the trigger is shown, not the components or owner.
        return MoreObjects.toStringHelper(RackEvent.class)
                .add("trigger", trigger)
                .toString();
    }
}
