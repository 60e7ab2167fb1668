/*
 * Places a main visual node under a root transform node, optionally through an extra offset
 * transform, and optionally attaches a sensor node that reports touch and hover to a Pickable.
 * Position, rotation and centre are kept in a CoordSys and pushed to the root transform, which is
 * exposed as the handle "transform". cleanUp detaches and releases the sensor and the root, then
 * delegates to the superclass. createVisualComponent builds a component without a picker, places
 * it, adds it under a given handle and hides it.
 */
package com.milaren.visual.component;

import com.milaren.core.proto.HandleData;
import com.milaren.core.proto.VisualData;
import com.milaren.util.Pickable;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;
import com.milaren.visual.SensorNode;
import com.milaren.visual.TransformNode;
import com.milaren.visual.VisualController;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.VisualNode;
import com.milaren.visual.invisible.InvisibleNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisualComponent extends VisualSourceImpl{

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.visual.component.VisualComponent");

	private TransformNode rootNode = null;
	private VisualHandle rootNodeHandle = null;
	private SensorNode sensorNode = null;

	private CoordSys coord = new CoordSys(); // echoes the coord of rootNode. only used for centralised storage.

	/**
	 * When null, the main node is attached directly under the root.
	 */
	private Vector3f offset = null;

	public VisualComponent( VisualNode mainNode, VisualController vizctr, VisualData data, String ownername, Pickable picker){
		this(mainNode, vizctr, data, ownername, picker, null);
	}

	public VisualComponent( VisualNode mainNode, VisualController visualController, VisualData data, String ownername, Pickable picker, Vector3f offset){
		super(mainNode, visualController, data, ownername);
		this.offset = offset;
		createNodes(mainNode, visualController, picker, data.getSensorID(), data.getAutoHandles());
	}


	private void createNodes(VisualNode mainNode, VisualController visualController, Pickable picker, String sensorId, Iterable<HandleData> autos){
		// The root must exist first, because the offset and sensor nodes are added under it.
		createRootNode(visualController);
		createOffsetNode(mainNode, visualController);
		createSensorNode(visualController, picker, sensorId);
		createAuto(autos);
	}


	private void createRootNode(VisualController visualController){
		rootNode = visualController.getNodeFactory().createTransform(coord, getName() + ":rootnode" );
		rootNodeHandle = new VisualHandle(visualController , rootNode, "transform");
		cacheHandle(rootNodeHandle);
	}


	private void createOffsetNode(VisualNode mainNode, VisualController visualController){
		if(offset == null){
			rootNode.addChild(mainNode);
		}else{
			// the main node is placed below an extra transform holding the offset.
			CoordSys c = new CoordSys(offset,null);
			TransformNode offsetnode = visualController.getNodeFactory().createTransform(c, getName() + ":offsetnode");
			offsetnode.addChild(mainNode);
			rootNode.addChild(offsetnode);
		}
	}


	// The sensor node
	private void createSensorNode(VisualController visualController, Pickable picker, String sensorId){


		// Without a picker no sensor is set up, whatever sensorId says.
		if(picker == null){
			return;
		}

		// default behavior.
		if(sensorId == null || sensorId.equals("auto")){
			SensorNode sensor = visualController.getNodeFactory().createSensor( getName() + ":sensornode");
			rootNode.addChild(sensor);// parent the sensor.
			setupSensor(sensor, picker);
			return;
		}

		// if user does not want the sensor attached.
		if(sensorId.equals("none")){
			return;
		}

		// ohterwise, find the existing handle with the given id, and attach the sensor to that node.
		// NOTE: this will pick IDs of existing handles (wherever they came from, builtin or handleData[] in xml)

		VisualHandle sensorHandle = getHandle(sensorId, false);
		if(sensorHandle == null){
			logger.error("PROTOTYPE CONCEPT 'predefined sensor'. Specified handle '{}' not found.", sensorId );
			return;
		}
		logger.trace(DebugController.TEST, "PROTOTYPE CONCEPT 'predefined sensor'. Encountered a 'sensor' handle on {}", this);
		if( !(sensorHandle.getNode() instanceof SensorNode) ){
			logger.error("PROTOTYPE CONCEPT - Specified handle '{}' was not a Sensornode", sensorId);
			return;
		}
		SensorNode node = ((SensorNode)sensorHandle.getNode());
		// The sensor may not be the root node itself unless the root is an InvisibleNode, in which
		// case nothing is set up and no error is logged.
		if(rootNode.equals(node)){
			if( (rootNode instanceof InvisibleNode)){
				return;
			}else{
				logger.error(DebugController.MODEL, "Sensor={} is not allowed on {}",sensorId,this);
				return;
			}
		}
		setupSensor( node, picker );
		return;
	}


	private void setupSensor(SensorNode sensor, Pickable pickOwner){
		if(sensor == null){
			return;
		}
		// Stored so cleanUp can detach it from the root and stop its listening.
		sensorNode = sensor;
		sensor.observeTouchTime(pickOwner);
		sensor.observeIsOver(pickOwner);
	}


	@Override
	public VisualHandle getHandle(String id, boolean required) {
		// "transform" always resolves to the root handle before the superclass lookup; the id must
		// not be null.
		if(id.equals("transform")){
			return getRootHandle();
		}
		return super.getHandle(id, required);
	}


	@Override
	public VisualHandle getRootHandle() {
		return rootNodeHandle;
	}

	public CoordSys getCoordinates(){
		return coord;
	}

	public void setPosition( Vector3f pos ){
		if(pos == null){
			return;
		}
		// With no position yet, pos is handed to setPosition; otherwise the existing vector is
		// updated in place, and that vector is given to the root node.
		if(coord.getPosition() == null){
			coord.setPosition(pos);
		}else{
			coord.getPosition().set( pos );
		}
		rootNode.setTranslation(coord.getPosition());
	}

	public void setRotation(Rotation rot) {
		// A null part is ignored, so setCoordinates with a partial CoordSys leaves the missing
		// parts unchanged.
		if(rot == null ){
			return;
		}
		coord.setRotation(rot);
		rootNode.setRotation(rot);
	}

	private void setCenter(Vector3f center){
		if(center == null){
			return;
		}
		coord.setCenter(center);
		rootNode.setCenter(center);
	}

	@Override
	public void setCoordinates(CoordSys c){
		if(c==null)
			return;
		setPosition(c.getPosition());
		setRotation(c.getRotation());
		setCenter(c.getCenter());
	}


	@Override
	public void cleanUp(){
		// The sensor is removed from the root and stops listening before it is released.
		if(sensorNode != null){
			rootNode.removeChild(sensorNode);
			sensorNode.removeListening();
			sensorNode.release();
			sensorNode = null;
		}
		// All node and coordinate fields are nulled, so the component must not be used after
		// cleanUp; the superclass cleanup runs last.
		rootNode.release();
		rootNode = null;
		coord = null;
		offset = null;
		rootNodeHandle = null;
		super.cleanUp();
	}


	public static final VisualComponent createVisualComponent(VisualController visualController, VisualData vd, String owner, CoordSys coordinates, VisualHandle geoUnitHandle){
		VisualNode main = visualController.getVisualNode( vd , owner+":mainnode");
		// A null picker means no sensor node is created.
		VisualComponent visualComponent = new VisualComponent(main, visualController, vd, owner, null);
		visualComponent.setCoordinates(coordinates);
		visualComponent.addToNode(geoUnitHandle);
		// Hidden after being attached, so callers must show it explicitly.
		visualComponent.hide();
		return visualComponent;
	}

}
