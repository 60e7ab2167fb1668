/*
 * Measurement element naming one measurement point by its id.
 */
package com.milaren.core.state.measurement;

public final class PointElement extends MeasurementElement {

    public PointElement(String id) {
        super(id);
    }

}
