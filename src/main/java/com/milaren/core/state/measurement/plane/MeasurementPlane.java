/*
 * Holds the values common to every measurement plane, all fixed at construction, and leaves each
 * subclass to name its horizontal and vertical axes and the rotation for its vertical direction.
 * MeasurementPlaneCreator builds the subclasses, and MeasurementPlanes indexes them by id.
 */
package com.milaren.core.state.measurement.plane;

import com.milaren.core.proto.VisualMeasurementData;
import com.milaren.util.geometry.Rotation;

public abstract class MeasurementPlane {
    // Define whether the offset is relative to the world center or to the selected point
    public enum OffsetBase {WORLD, FROMPOINT}

    /**
     * A quarter turn, pi over 2, from which the subclass rotations are built.
     */
    protected static final float ANGLE = (float) (Math.PI / 2f);
    private final String id;
    private String name;
    /**
     * Returned unchanged by getOffset; as a boxed Double it may be null.
     */
    private final Double initialOffset;
    private final OffsetBase base;
    private final VisualMeasurementData visual;

    public MeasurementPlane(String id, String name, Double initialOffset, OffsetBase base, VisualMeasurementData visual) {
        this.id = id;
        this.name = name;
        this.initialOffset = initialOffset;
        this.base = base;
        this.visual = visual;
    }

    public abstract String getHorizontalAxis();
    public abstract String getVerticalAxis();
    public abstract Rotation getVerticalRotation();

    public String getId() {
        return id;
    }

    public Double getOffset() {
        return initialOffset;
    }

    /**
     * False for FROMPOINT, and also when base is null.
     */
    public boolean isGlobalOffset() {
        return base == OffsetBase.WORLD;
    }

    public VisualMeasurementData getVisualData() {
        return visual;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
