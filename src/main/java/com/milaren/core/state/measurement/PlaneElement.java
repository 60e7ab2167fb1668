package com.milaren.core.state.measurement;

public class PlaneElement extends MeasurementElement {

    /**
     * Creates a plane element.
     *
     * @param id                        ID of the element to create.
     */
    public PlaneElement(String id) {
        // Not final, unlike the point and path elements, so it can be subclassed.
        super(id);
    }

}
