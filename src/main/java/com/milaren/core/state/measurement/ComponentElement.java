package com.milaren.core.state.measurement;

import com.milaren.core.api.Component;

/**
 * The component element of a measurement point selection: the component the
 * role path of a measurement starts from.
 */
public final class ComponentElement extends MeasurementElement {

    public ComponentElement(Component component) {
        this(component.getID(), component.getName());
    }

    public ComponentElement(String id, String name) {
        super(id);
    }

}
