/*
 * Keeps planes by id in insertion order, so getFirst and getPlaneElements follow the order in
 * which add was called.
 */
package com.milaren.core.state.measurement.plane;

import com.milaren.core.state.measurement.MeasurementElement;
import com.milaren.core.state.measurement.PlaneElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MeasurementPlanes {
    private final LinkedHashMap<String, MeasurementPlane> planes = new LinkedHashMap<>();

    public MeasurementPlane getPlane(MeasurementElement plane) {
        // Returns null when no plane has the element's id.
        return planes.get(plane.getId());
    }

    public MeasurementPlane getFirst() {
        // Needs at least one plane; on an empty map the iterator's next throws
        // NoSuchElementException.
        Map.Entry<String, MeasurementPlane> entry = planes.entrySet().iterator().next();
        return entry.getValue();
    }

    public void add(MeasurementPlane plane) {
        // Adding an id again replaces the plane but keeps its original position.
        planes.put(plane.getId(), plane);
    }

    public List<PlaneElement> getPlaneElements() {
        List<PlaneElement> result = new ArrayList<>(planes.size());
        for (String id : planes.keySet()) {
            result.add(new PlaneElement(id));
        }
        return result;
    }
}
