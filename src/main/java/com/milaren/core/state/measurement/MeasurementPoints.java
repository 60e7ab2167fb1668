/*
 * Holds one component's measurement points by id, each paired with its VisualMeasurementPoint.
 * Lookups go through the id map, while showAll and hideAll walk every paired visual; add writes
 * both maps together.
 */
package com.milaren.core.state.measurement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeasurementPoints {

    private final Map<String, MeasurementPoint> points = new HashMap<String, MeasurementPoint>();
    private final Map<MeasurementPoint, VisualMeasurementPoint> pointToVisual
        = new HashMap<MeasurementPoint, VisualMeasurementPoint>();

    public MeasurementPoint getPoint(String id) {
        return points.get(id);
    }

    public boolean contains(String id) {
        return points.containsKey(id);
    }

    /**
     * Package-private; returns null for a point that was never added, including a null point.
     */
    VisualMeasurementPoint getVisual(MeasurementPoint point) {
        return pointToVisual.get(point);
    }

    public void add(MeasurementPoint point, VisualMeasurementPoint visual) {
        points.put(point.getId(), point);
        pointToVisual.put(point, visual);
    }

    public boolean isSelected(MeasurementPoint point) {
        VisualMeasurementPoint visual = getVisual(point);
        return visual.isSelected();
    }

    public void showAll() {
        for (VisualMeasurementPoint visual : pointToVisual.values()) {
            visual.show();
        }
    }

    /**
     * Builds a fresh list of new PointElement objects from the ids in HashMap iteration order, so
     * its order is not fixed and callers may change the list freely.
     */
    public List<MeasurementElement> getPointElements() {
        List<MeasurementElement> result
            = new ArrayList<MeasurementElement>(points.size());
        for (String id : points.keySet()) {
            result.add(new PointElement(id));
        }
        return result;
    }

    public void hideAll() {
        for (VisualMeasurementPoint visual : pointToVisual.values()) {
            visual.hide();
        }
    }

    public boolean isEmpty() {
        return points.isEmpty();
    }
}
