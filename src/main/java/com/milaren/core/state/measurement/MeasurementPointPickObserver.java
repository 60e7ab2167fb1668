/*
 * Callback receiving the MeasurementPoint that was picked.
 */
package com.milaren.core.state.measurement;

public interface MeasurementPointPickObserver {

    void measurementPointPicked(MeasurementPoint measurementPoint);

}
