/*
 * Builds the visual for one measurement point. It resolves a VisualData and three color features
 * from the model and wraps the features in a VisibleMeasurementPoint. It then creates a visual
 * component placed at the plug's coordinates under the plug's geo unit handle. The component
 * starts hidden and the point unselected. Missing data returns an invisible point, and an unknown
 * visual id is also logged.
 */
package com.milaren.core.state.measurement;

import com.milaren.core.api.Component;
import com.milaren.core.connection.plug.Plug;
import com.milaren.core.proto.Feature;
import com.milaren.core.proto.ModelData;
import com.milaren.core.proto.VisualData;
import com.milaren.core.proto.VisualMeasurementPointData;
import com.milaren.util.geometry.VBCoordSys;
import com.milaren.visual.FeatureEffectSetter;
import com.milaren.visual.VisualController;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.VisualNode;
import com.milaren.visual.component.VisualComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisualMeasurementPointFactory
{

	private static final Logger logger = LoggerFactory.getLogger(VisualMeasurementPointFactory.class.getName());
	private final VisualController visualController;
	private final ModelData model;
	private final Component component;

	public VisualMeasurementPointFactory(final VisualController visualController, final ModelData model, final Component component)
	{
		this.visualController = visualController;
		this.model = model;
		this.component = component;
	}

	/**
	 * Create a new {@link VisualMeasurementPoint}
	 *
	 * @param pt
	 *           the measurement point to create the {@link VisualMeasurementPoint} for
	 * @param data
	 * 			visualMeasurementPointData for measurement point
	 */

	public VisualMeasurementPoint create(final MeasurementPoint pt, final VisualMeasurementPointData data)
	{
		if (data == null)
		{
			return new InvisibleMeasurementPoint();
		}

		// get Visual from ID
		final String visualId = data.getId();
		final VisualData visualData = (VisualData) model.getProto(visualId);

		if (visualData == null)
		{
			logger.error("could not find visual under model with id={}", visualId);
			return new InvisibleMeasurementPoint();
		}

		// get plug + et al
		final String id = pt.getId();
		final Plug plug = pt.getPlug();
		final VisualHandle plugGeoUnitHandle = plug.getGeoUnitHandle();
		final VBCoordSys plugCoordinates = plug.getCoordinates();

		final String colorHid = data.getColorHid();
		final String standardColor = data.getStandardColor();
		final String selectedFromColor = data.getSelectedFromColor();
		final String selectedToColor = data.getSelectedToColor();
		// These features are the colors the point uses in the standard, selected-from and
		// selected-to states.
		final Feature standard = model.getFeature(standardColor);
		final Feature selectedFrom = model.getFeature(selectedFromColor);
		final Feature selectedTo = model.getFeature(selectedToColor);

		// The point is built before the component because the component takes it as its last
		// argument; it is completed later by init.
		final VisibleMeasurementPoint vmp = new VisibleMeasurementPoint(standard, selectedFrom, selectedTo, pt, component);

		final String owner = "Plug(" + plug.getID() + "):VisualMeasurementPoint(" + id + ")";
		// The main node's owner is the point's owner with ":mainnode" added, e.g.
		// "Plug(P1):VisualMeasurementPoint(A):mainnode".
		final VisualNode main = visualController.getVisualNode(visualData, owner + ":mainnode");

		final VisualComponent visualComponent = new VisualComponent(main, visualController, visualData, owner, vmp);
		// Coordinates are set before the component is added under the plug's geo unit node, and it
		// is hidden right after, so a new point is not shown until its show is called.
		visualComponent.setCoordinates(plugCoordinates);
		visualComponent.addToNode(plugGeoUnitHandle);
		visualComponent.hide();

		// The color effect acts only on the handle named by colorHid.
		final VisualHandle handle = visualComponent.getHandle(colorHid, true);
		final FeatureEffectSetter colorEffect = new FeatureEffectSetter(handle);
		// init hands over the component and color effect that did not exist when the point was
		// built; unSelect then puts the new point in its unselected state.
		vmp.init(visualComponent, colorEffect);
		vmp.unSelect();

		return vmp;
	}
}
