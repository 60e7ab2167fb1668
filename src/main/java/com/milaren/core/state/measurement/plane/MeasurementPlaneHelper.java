/*
 * Gives read access to a MeasurementPlanes collection, either passed in or taken from a
 * Configuration, by forwarding every call to it.
 */
package com.milaren.core.state.measurement.plane;

import com.milaren.core.api.Configuration;
import com.milaren.core.state.measurement.MeasurementElement;
import com.milaren.core.state.measurement.PlaneElement;

import java.util.List;

public class MeasurementPlaneHelper {
    private final MeasurementPlanes planes;

    public MeasurementPlaneHelper(MeasurementPlanes planes) {
        this.planes = planes;
    }

    /**
     * Reads the planes from the configuration once, at construction; every later call uses that
     * same collection.
     */
    public MeasurementPlaneHelper(Configuration configuration) {
        this(configuration.getMeasurementPlanes());
    }

    public List<PlaneElement> getPlanes() {
        return planes.getPlaneElements();
    }

    public MeasurementPlane getPlane(MeasurementElement planeElement) { return planes.getPlane(planeElement); }

    public MeasurementPlane getFirst() {
        return planes.getFirst();
    }
}
