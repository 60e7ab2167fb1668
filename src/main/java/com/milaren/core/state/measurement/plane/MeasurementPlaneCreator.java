/*
 * Turns the serialized plane set into a MeasurementPlanes collection. create walks every plane
 * record, createPlane picks the subclass from the record's type and passes the record's fields
 * through unchanged, and each result is added under its id.
 */
package com.milaren.core.state.measurement.plane;

import com.milaren.core.proto.MeasurementPlaneData;
import com.milaren.core.proto.MeasurementPlanesData;
import com.milaren.core.proto.VisualMeasurementData;

// Takes the plane data and creates plane objects from it
public class MeasurementPlaneCreator {
    public MeasurementPlanes create(MeasurementPlanesData data) {
        final MeasurementPlanes planes = new MeasurementPlanes();

        // Planes are added in the order in which the records' map yields its values; a later
        // record with an id already seen replaces the earlier plane.
        for (MeasurementPlaneData planeData : data.getPlanes().values()) {
            MeasurementPlane plane = createPlane(planeData);
            planes.add(plane);
        }
        return planes;
    }

    private MeasurementPlane createPlane(MeasurementPlaneData data) {
        final String id = data.getId();
        final MeasurementPlaneData.Type type = data.getType();
        final String name = data.getName();
        final Double offset = data.getOffset();
        final MeasurementPlane.OffsetBase base = data.getOffsetBase();
        final VisualMeasurementData visual = data.getVisual();
        switch (type) {
            case FRONT:
                return new FrontPlane(id, name, offset, base, visual);
            case TOP:
                return new TopPlane(id, name, offset, base, visual);
            case SIDE:
                return new SidePlane(id, name, offset, base, visual);
            // Any type other than FRONT, TOP or SIDE yields null.
            default:
                return null;
        }
    }
}
