package com.milaren.core.state.measurement;

import com.milaren.core.ComponentState;
import com.milaren.core.proto.StaticMeasurementData;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Creates all static measurements for a component.
 */
public class StaticMeasurementsCreator {
	/** Component on which the measurements will be created. */
	private final ComponentState component;

	/** Data about measurements in the assembly. */
	private final Collection<StaticMeasurementData> measurementData;

	/**
	 * @param component On which the measurements will be created.
	 * @param measurementData Measurement data, as from the assembly.
	 */
	public StaticMeasurementsCreator(ComponentState component, Collection<StaticMeasurementData> measurementData) {
		// The collection is kept as given and is read only when
		// createMeasurementsWrappedInControls runs, so later changes to it show up in the result.
		this.component = component;
		this.measurementData = measurementData;
	}

	/** @return All measurements in this component, wrapped in {@link StaticMeasurementControl}s. */
	public Collection<StaticMeasurementControl> createMeasurementsWrappedInControls() {
		// Returns one control per data entry, in the collection's iteration order. An empty
		// collection gives an empty list. All controls share the component's state vector.
		Collection<StaticMeasurementControl> result = new ArrayList<StaticMeasurementControl>();

		for (StaticMeasurementData each : measurementData) {
			StaticMeasurement measurement = new StaticMeasurement(component, each);

			result.add(new StaticMeasurementControl(component.getStateVector(), each.getID(), each.getName(), measurement));
		}

		return result;
	}
}
