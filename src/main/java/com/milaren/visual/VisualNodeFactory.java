/*
 * Builds viewer nodes: generic nodes from a type name plus HandleData, transforms, sensors,
 * lights, image shapes, and box or sphere shapes with color and transparency.
 */
package com.milaren.visual;

import com.milaren.core.proto.HandleData;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;

public interface VisualNodeFactory {
	public VisualNode createNodeType(String type, HandleData parameters, String ext);
	
	public TransformNode createTransform(CoordSys coord, String name);
	
	/**
	 * Alternative to the CoordSys form: position, center and rotation are passed separately.
	 */
	public TransformNode createTransform(Vector3f position, Vector3f center,
			Rotation rotation, String tName);
	
	public SensorNode createSensor(String name);
	
	public SensorNode createDragSensor();
	
	public LightNode createLight();
		
	/**
	 * The parameterless overload above leaves every light setting to the implementation.
	 */
	public LightNode createLight( float intensity, Vector3f color,
			Vector3f position, String name);
	
	public ShapeNode createImage(String url, String name);

	public ShapeNode createBox(Vector3f size, Vector3f color, float transparency);

	public ShapeNode createSphere(float radius, Vector3f color, float transparency);
}
