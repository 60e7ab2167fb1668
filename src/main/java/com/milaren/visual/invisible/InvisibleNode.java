/*
 * Provides one shared, stateless node that stands in for transform, switch, shape, light, sensor
 * and viewpoint nodes at once. Callers obtain it only through dummy(), since the constructor is
 * private. Every setter and listener method does nothing, and getters return null or fixed values.
 * Child, appearance and field lookups hand back the same shared node or field, so calls can be
 * chained without creating objects.
 */
package com.milaren.visual.invisible;

import com.milaren.util.Pickable;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;
import com.milaren.visual.Dragable;
import com.milaren.visual.LightNode;
import com.milaren.visual.SensorNode;
import com.milaren.visual.ShapeNode;
import com.milaren.visual.SwitchNode;
import com.milaren.visual.TransformNode;
import com.milaren.visual.ViewpointListener;
import com.milaren.visual.ViewpointNode;
import com.milaren.visual.VisualFeature;
import com.milaren.visual.VisualField;
import com.milaren.visual.VisualNode;

/**
 * Node class of the Terminal Visual Controller.
 *
 * This particular terminal node implements the 6 visual node interfaces,
 * so a single shared dummy node serves every role.
 *
 */
public final class InvisibleNode implements
    TransformNode,
    SwitchNode,
    ShapeNode,
    LightNode,
    SensorNode,
    ViewpointNode {

  /**
   * Created once at class load. The node-returning methods of the controller and the node factory
   * all return this same instance, so it must hold no per-use state.
   */
  private static final InvisibleNode DUMMYNODE = new InvisibleNode();
  /**
   * Shared field with no owning node and an empty name, returned by getField for any name and
   * type; its setValue ignores input.
   */
  private static final InvisibleField DUMMYFIELD = new InvisibleField(null, "");

  public static InvisibleNode dummy() {return DUMMYNODE;}

  private InvisibleNode() {
  }

  @Override
  public Object getNode() {
    // No underlying scene-graph object exists, so callers receive null here.
    return null; // no node
  }

  @Override
  public String nodeInfo() {
    return "InvisibleNode";
  }

  //
  // LightNode
  //

  @Override
  public void setOn(boolean on) {
  }

  @Override
  public void setColor(Vector3f color) {
  }

  @Override
  public void setDirection(Vector3f dir) {
  }

  @Override
  public void setIntensity(float intensity) {
  }

  //
  // ViewPointNode
  //

  @Override
  public void setBind(boolean bind) {
  }

  @Override
  public void setFieldOfView(float fov) {
  }

  @Override
  public void setPosition(Vector3f viewPointPosition) {
  }

  @Override
  public void setOrientation(Rotation orientation) {
  }

  @Override
  public Rotation getOrientation() {
    return null;
  }

  @Override
  public float getFieldOfView() {
    // Fixed value reported regardless of any earlier setFieldOfView call, because that setter
    // stores nothing.
    return 1;
  }

  @Override
  public Vector3f getPosition() {
    return null;
  }

  @Override
  public void observeViewpoint(ViewpointListener listener) {
  }

  @Override
  public void removeListener(ViewpointListener useListener) {
  }

  //
  // SensorNode
  //

  @Override
  public void observeTouchTime(Pickable sensor) {
  }

  @Override
  public void observeIsOver(Pickable sensor) {
  }

  @Override
  public void observeTranslation(Dragable sensor) {
  }

  @Override
  public void removeListening() {
  }

  @Override
  public void release() {
  }
    
  //
  // ShapeNode
  //

  @Override
  public int numberOfChildren() {
    return 100;
  }

  @Override
  public VisualField getField(String name, String type) {
    return DUMMYFIELD;
  }

  @Override
  public void setField(VisualNode node) {
  }

  @Override
  public void setCenter(Vector3f center) {
  }

  @Override
  public void setCoordinates(CoordSys coordSys) {
  }

  @Override
  public void setRotation(Rotation rotation) {
  }

  @Override
  public void setRotation(float angle) {
  }

  @Override
  public void setScale(Vector3f scale) {
  }

  @Override
  public void setTranslation(Vector3f translate) {
  }

  @Override
  public void switchOn(int number) {
  }

  /**
   * Returns the shared node as its own appearance, so appearance edits land on the same no-op
   * object.
   */
  @Override
  public ShapeNode getAppearance() { return DUMMYNODE; }

  @Override
  public void setAppearance(ShapeNode shaderApp) {
  }

  @Override
  public void setGeometry(ShapeNode geometry) {
  }

  @Override
  public void setText(String text) {
  }

  @Override
  public void setTexture(ShapeNode texture) {
  }

  @Override
  public void addChild(VisualNode child) {
  }

  @Override
  public VisualNode getChild(int[] pos) {
    // Any position path, including an empty or null array, resolves to the shared node itself, so
    // deep child lookups never fail.
    return DUMMYNODE;
  }

  @Override
  public void removeChild(VisualNode child) {
  }

  @Override
  public void setFeature(VisualFeature visualFeature) {
  }

  @Override
  public void observeRotation(Dragable sensor) {

  }

  @Override
  public VisualNode copy() {
    // Unlike the other accessors, copy yields null instead of the shared node.
    return null;
  }
}
