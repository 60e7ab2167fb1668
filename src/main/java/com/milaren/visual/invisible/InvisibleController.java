/*
 * Implements the visual controller contract with no rendering. Every lookup or creation of a node
 * returns the one shared InvisibleNode; feature, formatter, screenshot and file reads return null;
 * and the three debug factories create null objects. The only state is four final factory fields
 * built once per controller, so repeated getter calls return the same factory. Injection, update
 * toggling, dragging and fitting calls are accepted and ignored, so callers can run their full
 * control flow without a display.
 */
package com.milaren.visual.invisible;

import com.milaren.core.IVisualMeasurementController;
import com.milaren.core.api.Configuration;
import com.milaren.core.api.ViewpointController;
import com.milaren.core.connection.plug.Plug;
import com.milaren.core.geometry.Transform;
import com.milaren.core.proto.Feature;
import com.milaren.core.proto.Viewpoint;
import com.milaren.core.proto.VisualData;
import com.milaren.motion.datatypes.MotionSensor;
import com.milaren.visual.DragAndDropVisualContext;
import com.milaren.visual.ViewpointNode;
import com.milaren.visual.VisualConnector;
import com.milaren.visual.VisualController;
import com.milaren.visual.VisualFeature;
import com.milaren.visual.VisualFormatter;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.VisualNode;
import com.milaren.visual.VisualNodeFactory;
import com.milaren.visual.VisualReader;
import com.milaren.visual.VisualTransformer;
import com.milaren.visual.debug.VisualGeoUnit;
import com.milaren.visual.debug.VisualGeoUnitFactory;
import com.milaren.visual.debug.VisualMotionSensor;
import com.milaren.visual.debug.VisualMotionSensorFactory;
import com.milaren.visual.debug.VisualPlug;
import com.milaren.visual.debug.VisualPlugFactory;

import java.awt.image.RenderedImage;
import java.util.ArrayList;
import java.util.List;

public class InvisibleController implements VisualController {

  @Override
  public boolean init(VisualConnector vizCon, VisualReader visualReader) {
    // Nothing to set up, and the connector and reader are not kept; returning true reports a
    // successful init.
    return true;
  }

  @Override
  public void cleanUp() { }

  @Override
  public VisualNode getNamedNode(String name) { return InvisibleNode.dummy(); }

  /**
   * Ignores the parent node and delegates to getNamedNode, so the result is the shared dummy
   * whatever the name.
   */
  @Override
  public VisualNode findNamedSubNode(String name, VisualNode node) { return getNamedNode(name); }

  @Override
  public VisualNode getVisualNode(VisualData data, String owner) { return InvisibleNode.dummy(); }
  
  //
  // Node Factory
  //
  
  private final VisualNodeFactory nodeFactory = new InvisibleNodeFactory();

  /**
   * Hands back the single InvisibleNodeFactory held by this controller, whose create methods also
   * yield the shared dummy node.
   */
  @Override
  public VisualNodeFactory getNodeFactory() { return nodeFactory; }

  @Override
  public ViewpointNode getViewpoint(Viewpoint viewpointData, String owner) {
    // InvisibleNode implements ViewpointNode, so the same shared dummy serves here as it does for
    // plain nodes.
    return InvisibleNode.dummy();
  }

  @Override
  public void injectViewpointController(ViewpointController viewpointController) {
  }

  @Override
  public void injectMeasurementController(IVisualMeasurementController measurementController) {
  }

  @Override
  public void disableUpdates() { }

  @Override
  public void enableUpdates() { }

  @Override
  public RenderedImage screenshot(int w, int h) { return null; }

  @Override
  public VisualTransformer getVisualTransformer() {
    // Builds a new anonymous transformer on each call. Its fit calls and listener registration do
    // nothing, and getZoomLevel always reports 1.0 because setZoomLevel stores nothing.
    return new VisualTransformer() {
      @Override
      public void fitRoot() { }

      @Override
      public void fit(List<VisualHandle> includeHandles, List<VisualHandle> excludeHandles) { }

      @Override
      public  double getZoomLevel() { return 1.0; }

      @Override
      public void setZoomLevel(double scale) { }

      @Override
      public void addVisualTransformListener(VisualTransformListener listener) { }

      @Override
      public void removeVisualTransformListener(VisualTransformListener listener) { }
    };
  }

  @Override
  public VisualFeature getVisualFeature(Feature feature, String name, String owner) {
    return null;
  }
  
  @Override
  public VisualNode getNodeFromFile(String name, int index) { return InvisibleNode.dummy(); }

  @Override
  public VisualNode createNode(String type, String owner) { return InvisibleNode.dummy(); }

  @Override
  public VisualNode createNode(String s, int part, String ownerName) {
    return InvisibleNode.dummy();
  }

  @Override
  public String readStringFromFile(String name) { return null; }

  @Override
  public VisualFormatter getVisualFormatter() { return null; }

  @Override
  public void fit(List<VisualHandle> includeHandles, List<VisualHandle> excludeHandles) { }

  /**
   * Returns a new, empty, modifiable list rather than null, so callers can iterate over the result
   * or add to it without a null check.
   */
  @Override
  public List<byte[]> generate(String xmlSource, Configuration config) { return new ArrayList<>(); }

  @Override
  public void dragBegin(DragAndDropVisualContext context) { }

  @Override
  public void dragEnd(DragAndDropVisualContext context) { }
  
  protected void connect() { }

  /**
   * Debug factory whose create returns null for every sensor, so no debug visual exists for motion
   * sensors.
   */
  private final VisualMotionSensorFactory visualMotionSensorFactory = new VisualMotionSensorFactory() {
	@Override
	public VisualMotionSensor create(MotionSensor sensor) {
		return null;
	}
  };
   
  @Override
  public VisualMotionSensorFactory getVisualMotionSensorFactory() {
	  return visualMotionSensorFactory;
  }
  
  /**
   * Same pattern for plugs: create yields null for any plug.
   */
  private final VisualPlugFactory plugFactory = new VisualPlugFactory() {
	@Override
	public VisualPlug create(Plug assocPlg) {
		return null;
	}
  };
  
  @Override
  public VisualPlugFactory getVisualPlugFactory() {
	  return plugFactory;
  }

  /**
   * Likewise for geo units: create returns null for any transform.
   */
  private final VisualGeoUnitFactory geoUnitFactory = new VisualGeoUnitFactory() {
	@Override
	public VisualGeoUnit create(Transform assocGeoUnit) {
		return null;
	}
  };
  
  @Override
  public VisualGeoUnitFactory getVisualGeoUnitFactory() {
	  return geoUnitFactory;
  }


}
