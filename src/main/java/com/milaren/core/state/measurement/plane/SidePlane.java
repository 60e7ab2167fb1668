/*
 * A measurement plane spanned by z horizontally and y vertically; every other value is held by
 * MeasurementPlane.
 */
package com.milaren.core.state.measurement.plane;

import com.milaren.core.proto.VisualMeasurementData;
import com.milaren.util.geometry.Rotation;

public class SidePlane extends MeasurementPlane {
    /**
     * Shared by all side planes; unlike FrontPlane it uses a positive ANGLE, and its 1 sits in the
     * first argument.
     */
    private static final Rotation ROTATION = new Rotation(1, 0, 0, ANGLE);

    public SidePlane(String id, String name, Double offset, OffsetBase base, VisualMeasurementData visual) {
        super(id, name, offset, base, visual);
    }

    @Override
    public String getHorizontalAxis() {
        return "z";
    }

    @Override
    public String getVerticalAxis() {
        return "y";
    }

    @Override
    public Rotation getVerticalRotation() {
        return ROTATION;
    }
}
