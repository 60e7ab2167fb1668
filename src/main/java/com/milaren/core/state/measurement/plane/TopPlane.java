/*
 * A measurement plane spanned by x horizontally and z vertically; every other value is held by
 * MeasurementPlane.
 */
package com.milaren.core.state.measurement.plane;

import com.milaren.core.proto.VisualMeasurementData;
import com.milaren.util.geometry.Rotation;

public class TopPlane extends MeasurementPlane {
    /**
     * Shared by all top planes; like SidePlane it uses a positive ANGLE, with its 1 in the second
     * argument.
     */
    private static final Rotation ROTATION = new Rotation(0, 1, 0, ANGLE);

    public TopPlane(String id, String name, Double offset, OffsetBase base, VisualMeasurementData visual) {
        super(id, name, offset, base, visual);
    }

    @Override
    public String getHorizontalAxis() {
        return "x";
    }

    @Override
    public String getVerticalAxis() {
        return "z";
    }

    @Override
    public Rotation getVerticalRotation() {
        return ROTATION;
    }
}
