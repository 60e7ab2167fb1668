package com.milaren.core.state.measurement;

import com.milaren.core.api.Component;

/**
 * The component element of a measurement point selection: the component the
 * role path of a measurement starts from.
 */
public final class ComponentElement extends MeasurementElement {

    /** A null component (one that did not load) gives an element without id, which World finds missing. */
    public ComponentElement(Component component) {
        this(component == null ? null : component.getID(), component == null ? null : component.getName());
    }

    public ComponentElement(String id, String name) {
        super(id);
    }

}
