/*
 * An immutable choice of plane, orientation and offset; the copy constructor shares the same plane
 * object and values.
 */
package com.milaren.core.state.measurement.plane;

import com.milaren.core.state.measurement.OrientationElement;
import com.milaren.core.state.measurement.PlaneElement;

public class MeasurementPlaneSelection {
    private final MeasurementPlane plane;
    private final OrientationElement orientation;
    private final Double offset;

    /**
     * No plane is selected here, so the plane id is null; orientation is horizontal and the offset
     * is zero.
     */
    public MeasurementPlaneSelection() {
        this(null, OrientationElement.HORIZONTAL, 0.0);
    }

    /**
     * Requires a non-null plane, whose initial offset becomes the selected offset.
     */
    public MeasurementPlaneSelection(MeasurementPlane plane) {
        this(plane, OrientationElement.HORIZONTAL, plane.getOffset());
    }

    public MeasurementPlaneSelection(MeasurementPlane plane, OrientationElement orientation, Double offset) {
        this.plane = plane;
        this.orientation = orientation;
        this.offset = offset;
    }

    public MeasurementPlaneSelection(MeasurementPlaneSelection that) {
        this(that.getPlane(), that.getOrientation(), that.getOffset());
    }

    public MeasurementPlane getPlane() {
        return plane;
    }

    /**
     * Builds a new element on each call; with no plane selected, the id passed is null.
     */
    public PlaneElement getPlaneElement() {
        return new PlaneElement(this.getPlaneId());
    }

    public String getPlaneId() {
        if (plane == null) {
            return null;
        } else {
            return plane.getId();
        }
    }

    public Double getOffset() {
        return offset;
    }

    public OrientationElement getOrientation() {
        return orientation;
    }

    @Override
    public String toString() {
        // The plane part prints the plane's name, or null when no plane is selected.
        return plane + ", " + orientation + ", " + offset;
    }
}
