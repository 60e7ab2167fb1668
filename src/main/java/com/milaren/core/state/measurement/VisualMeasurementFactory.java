/*
 * Builds the visual form of one measurement. It reads the visual data of the measurement's plane,
 * looks up the matching VisualData in the model, and attaches a new visual component to the plug
 * found for the from-selection. It then fetches the part handles, either by fixed "measgfx" names
 * for the SVG variant or by the handle ids in the data. If the plane has no visual data or the id
 * is unknown, it returns an invisible measurement instead.
 */
package com.milaren.core.state.measurement;

import com.milaren.core.connection.plug.Plug;
import com.milaren.core.proto.ModelData;
import com.milaren.core.proto.VisualData;
import com.milaren.core.proto.VisualMeasurementData;
import com.milaren.util.geometry.VBCoordSys;
import com.milaren.visual.VisualController;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.component.VisualComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for creating a {@link VisualMeasurement}
 */
public class VisualMeasurementFactory
{

	private static final Logger logger = LoggerFactory.getLogger(VisualMeasurementFactory.class.getName());
	private final VisualController visualController;
	private final ModelData model;
	private final MeasurementCalculator calculator;
	/**
	 * Starts false, so create builds the non-SVG VisibleMeasurement until setCreateSvg(true) is
	 * called; each create call reads the current value.
	 */
	private boolean createSvg;

	public VisualMeasurementFactory(final VisualController visualController, final ModelData model, final MeasurementCalculator calculator)
	{
		this.visualController = visualController;
		this.model = model;
		this.calculator = calculator;
	}

	public void setCreateSvg(final boolean createSvg)
	{
		this.createSvg = createSvg;
	}

	/**
	 * Create a new {@link VisualMeasurement}
	 *
	 * @param m
	 *           the measurement to create the {@link VisualMeasurement} for
	 */
	public VisualMeasurement create(final Measurement m)
	{
		final VisualMeasurementData data = m.getPlane().getVisualData();
		if (data == null)
		{
			return new InvisibleMeasurement();
		}

		// get Visual from ID
		VisualMeasurement measurement;
		// The proto under this id is cast to VisualData, so a proto of another type here throws
		// ClassCastException rather than taking the null branch.
		final VisualData visualData = (VisualData) model.getProto(data.getId());
		if (visualData == null)
		{
			logger.error("could not find visual under model with id={}", data.getId());
			return new InvisibleMeasurement();
		}

		// get plug + et al
		final MeasurementPointSelection fromSelection = m.getFromSelection();
		final Plug plug = calculator.getPlug(fromSelection);
		final VisualHandle plugGeoUnitHandle = plug.getGeoUnitHandle();
		final VBCoordSys plugCoordinates = plug.getCoordinates();
		// The owner tags the component with plug and point ids; plug "P1" and point "A" give
		// "Plug(P1):VisualMeasurement(A)".
		final String owner = "Plug(" + plug.getID() + "):VisualMeasurement(" + fromSelection.getPoint().getId() + ")";

		final VisualComponent visualComponent = VisualComponent.createVisualComponent(visualController, visualData, owner, plugCoordinates, plugGeoUnitHandle);

		VisualHandle from;
		VisualHandle to;
		VisualHandle length;
		VisualHandle placeLabel;
		VisualHandle label;

		if (createSvg)
		{
			//VisualHandles for svg
			from = visualComponent.getHandle("measgfx.from", true);
			to = visualComponent.getHandle("measgfx.to", true);
			length = visualComponent.getHandle("measgfx.line", true);
			placeLabel = visualComponent.getHandle("measgfx.text", true);
			label = visualComponent.getHandle("measgfx.text", true);

			// Only the SVG variant also receives the measurement style data from the visual.
			measurement = new VisibleMeasurementSvg(visualComponent, from, to, length, placeLabel, label, visualData.getMeasurementStyleData());
		}
		else
		{
			// get part handles
			from = visualComponent.getHandle(data.getFromHid(), true);
			to = visualComponent.getHandle(data.getToHid(), true);
			length = visualComponent.getHandle(data.getLengthHid(), true);
			// Both label handles stay null unless both ids are set, so VisibleMeasurement gets
			// both label parts or neither.
			placeLabel = null;
			label = null;
			//If no label and placeLabel is set, we can not create a label visualization
			if (data.getLabelHid() != null && data.getPlaceLabelHid() != null)
			{
				placeLabel = visualComponent.getHandle(data.getPlaceLabelHid(), true);
				label = visualComponent.getHandle(data.getLabelHid(), true);
			}

			// create measurement
			measurement = new VisibleMeasurement(visualComponent, from, to, length, placeLabel, label);
		}
		return measurement;
	}
}
