/*
 * Node factory for the invisible layer. Every create method ignores its arguments and returns the
 * shared InvisibleNode, which satisfies the transform, sensor, light and shape return types alike.
 */
package com.milaren.visual.invisible;

import com.milaren.core.proto.HandleData;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;
import com.milaren.visual.CommonVisualNodeFactory;
import com.milaren.visual.LightNode;
import com.milaren.visual.SensorNode;
import com.milaren.visual.ShapeNode;
import com.milaren.visual.TransformNode;
import com.milaren.visual.VisualNode;

/**
 * The overrides below replace node creation inherited from CommonVisualNodeFactory with the shared
 * dummy.
 */
public class InvisibleNodeFactory extends CommonVisualNodeFactory {

  @Override
  public TransformNode createTransform(Vector3f position, Vector3f center, Rotation rotation, String ownerName) {
	  return InvisibleNode.dummy();
  }
  
  @Override
  public SensorNode createSensor(String ownerName) { return InvisibleNode.dummy(); }

  @Override
  public SensorNode  createDragSensor() {
    return InvisibleNode.dummy();
  }

  @Override
  public LightNode createLight() {
    return InvisibleNode.dummy();
  }

  @Override
  public LightNode createLight(float intensity, Vector3f color, Vector3f direction, String ownerName) {
    return InvisibleNode.dummy();
  }

  @Override
  public ShapeNode createImage(String imagePath, String ownerName) {
	  return InvisibleNode.dummy();
  }

  @Override
  public ShapeNode createBox(Vector3f size, Vector3f color, float transparency) {
    return InvisibleNode.dummy();
  }

  @Override
  public ShapeNode createSphere(float radius, Vector3f color, float transparency) {
    return InvisibleNode.dummy();
  }

  /**
   * Even typed creation with handle data ignores the type string, so unknown types still yield a
   * node rather than null.
   */
  @Override
  public VisualNode createNodeType(String type, HandleData handleData, String ownerName) {
	  return InvisibleNode.dummy();
  }
}
