/*
 * Declares what a viewer backend offers: setup from a VisualConnector and VisualReader, node
 * creation and lookup, update toggling, screenshots, fitting, generation and drag handling. It
 * also hands out the node factory, formatter and transformer that are declared alongside it.
 */
package com.milaren.visual;

import com.milaren.core.IVisualMeasurementController;
import com.milaren.core.api.Configuration;
import com.milaren.core.api.ViewpointController;
import com.milaren.core.proto.Feature;
import com.milaren.core.proto.Viewpoint;
import com.milaren.core.proto.VisualData;
import com.milaren.visual.debug.VisualGeoUnitFactory;
import com.milaren.visual.debug.VisualMotionSensorFactory;
import com.milaren.visual.debug.VisualPlugFactory;

import java.awt.image.RenderedImage;
import java.util.List;

public interface VisualController {
	/**
	 * Receives the connector and the reader together in one call and reports a boolean.
	 */
	public boolean init(VisualConnector connector, VisualReader reader);

	public VisualNodeFactory getNodeFactory();
	
	public VisualPlugFactory getVisualPlugFactory();
	
	public VisualMotionSensorFactory getVisualMotionSensorFactory();
		
	public VisualGeoUnitFactory getVisualGeoUnitFactory();
			
	/**
	 * One overload builds a node from code text and an owner; the next builds one from a type, a
	 * cache ID and a name.
	 */
	public VisualNode createNode(String vrmlCode, String owner);
	
	public VisualNode createNode(String type, int cacheID, String name);
	
	public VisualNode getNodeFromFile(String filename, int cacheID);

	public VisualNode getVisualNode(VisualData visualData, String owner);
		
	public VisualNode findNamedSubNode(String name, VisualNode node);

	public VisualNode getNamedNode(String name);
	
	public String readStringFromFile(String filename);

	public void cleanUp();

	public void disableUpdates();

	public void enableUpdates();

	/**
	 * The throws clause is declared here, so callers should be ready for a backend that cannot
	 * capture images.
	 */
	public RenderedImage screenshot(int dx, int dy)
			throws UnsupportedOperationException;

	public VisualFeature getVisualFeature(Feature feature, String frame, String name);

	public ViewpointNode getViewpoint(Viewpoint viewpoint, String frame);

	public void injectViewpointController(ViewpointController vController);

	public void injectMeasurementController(IVisualMeasurementController mController);

	public VisualFormatter getVisualFormatter();
	
	/**
	 * Takes the same include and exclude handle lists as VisualTransformer.fit and
	 * VisualFormatter.getBB.
	 */
	public void fit(List<VisualHandle> include, List<VisualHandle> exclude);

	/**
	 * Returns a list of raw byte arrays for the given type and Configuration.
	 */
	public List<byte[]> generate(String type, Configuration param);
	
	public VisualTransformer getVisualTransformer();
	
	public void dragBegin(DragAndDropVisualContext context);
	
	public void dragEnd(DragAndDropVisualContext context);
}
