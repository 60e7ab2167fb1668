package com.milaren.core.state.measurement;

/**
 * Base of the elements that address a measurement: component, role path,
 * measurement point, plane and orientation. Each element is known by its id.
 */
public abstract class MeasurementElement {

    private final String id;

    protected MeasurementElement(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }

}
