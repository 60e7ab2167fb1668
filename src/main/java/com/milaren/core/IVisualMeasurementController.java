/*
 * Declares what a measurement visualization controller offers: showing and hiding measurements one
 * at a time or by named group, listing orientations and measurements, and creating, deleting and
 * measuring distances. A measurement is created from two point selections and one plane selection,
 * and point and plane helpers are exposed for building those selections. State is passed in and
 * out as a plain Object.
 */
package com.milaren.core;

import com.milaren.core.state.measurement.Measurement;
import com.milaren.core.state.measurement.MeasurementPointHelper;
import com.milaren.core.state.measurement.MeasurementPointSelection;
import com.milaren.core.state.measurement.OrientationElement;
import com.milaren.core.state.measurement.plane.MeasurementPlaneHelper;
import com.milaren.core.state.measurement.plane.MeasurementPlaneSelection;

import java.util.Collection;
import java.util.List;

public interface IVisualMeasurementController {

    public static final String ALL_KEYWORD = "all";

    public void hideAllGroups();

    public void showAllGroups();

    public void showGroups(Collection<String> groups);

    public void hideGroups(Collection<String> groups);

    public void hide(Measurement measurement);

    public void show(Measurement measurement);

    public List<OrientationElement> getOrientations();

    public List<Measurement> getMeasurements();

    public void delete(Measurement measurement);

    public Measurement create(final MeasurementPointSelection pointSelectionOne, final MeasurementPointSelection pointSelectionTwo, MeasurementPlaneSelection planeSelection);

    public Double calculateDist(Measurement measurement);

    public MeasurementPlaneHelper getPlaneHelper();

    public MeasurementPointHelper getPointHelper();

    public void setInitGroupVisibility(Collection<String> groupNameList);

    public void updateVisualization();

    /**
     * State is typed as Object, so the interface sets no form for it; what setState accepts is
     * left to the implementation.
     */
    public Object getState();

    public void setState(Object state);

}
