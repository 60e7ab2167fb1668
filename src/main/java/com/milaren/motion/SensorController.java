package com.milaren.motion;

import com.milaren.core.GenericComponent;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.connection.plug.Plug;
import com.milaren.core.connection.plug.PlugSensorOwner;
import com.milaren.core.state.RoleVar;
import com.milaren.motion.datatypes.GeoUnit;
import com.milaren.motion.datatypes.MotionSensor;
import com.milaren.util.VarargHelper;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple class to manage sensors.
 * 
 */
public class SensorController {

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.motion.SensorController");

	/**
	 * Compared against a squared distance, so 0.001 allows about 0.0316 of real separation.
	 */
	private static final float ACCURACY = 0.001f;

	/* Every sensor in the system */
	private final Map<String, MotionSensor> sensors = new HashMap<String, MotionSensor>();

	/*
	 * A queue where each entry contains the events from one sensor update
	 */
	private final Queue<List<SensorEvent>> eventQueue = new ConcurrentLinkedQueue<List<SensorEvent>>();
	private final Queue<List<GeoUnit>> sensorUpdateQueue = new ConcurrentLinkedQueue<List<GeoUnit>>();

	// Semaphore for running the events
	private volatile boolean firingEvents = false;

	// Whether sensor updates are processed
	private boolean enabled = true;

	// pointer on the component that caused events
	private GeoUnit affectedRoot = null;
	
	// Set while the sensor update queue is being processed
	private boolean updatingSensors;
	
	private MotionManager motionManager; 
	
	public SensorController(MotionManager motionManager) {
		this.motionManager= motionManager;
	}
	
	void enable(boolean flag) {
		enabled = flag;
	}

	/**
	 * Fires all sensor events
	 */
	public void fireSensorEvents() {
		// Handlers called from fire() can re-enter here; nested calls return at once, and the
		// outer loop picks up whatever they queued.
		if (firingEvents) {
			logger.trace(DebugController.MARK, "already firing, so ignored");
			return;
		}
		
		
		// Pending updates are processed first so that their events join this firing pass.
		if (sensorUpdateQueue.peek() != null){
			updateSensorsOnQueue();			
		}
		
		firingEvents = true;

		while (eventQueue.peek() != null) {
			List<SensorEvent> events = eventQueue.poll(); // Take the stack from the queue

			logger.debug(DebugController.SUBIN, "({} events)", events.size());

			// First, sort out all the OUTs, INs, MOVEs
			Collections.sort(events, SensorEvent.SENSOR_TYPE_ORDER);
			for (SensorEvent event : events) {
				event.fire();
			}

			logger.debug(DebugController.SUBOUT, "fireSensorEvents");

			// Updates queued by handlers produce new event batches, which keep this loop running
			// until both queues are empty.
			if (sensorUpdateQueue.peek() != null) {
				logger.debug("new sensorupdates detected while firing sensorevents. Updating them ");
				updateSensorsOnQueue();
			}

			if (eventQueue.peek() != null){
				logger.warn("fireSensorEvents - new events arrived, continue with firing");
			}			
		}

		firingEvents = false;
		
		
	}

	
	
	
	
	/**
	 * Updates sensors.
	 * @param affected
	 * @param placed
	 */	
	public void updateSensors(List<GeoUnit> affected, List<GeoUnit> placed){
		List<GeoUnit> list= null;

		// Outside queue processing, calls are merged into the head batch. While the queue is being
		// drained, each call queues its own batch. Units already in the batch are skipped.
		if (sensorUpdateQueue.isEmpty() || updatingSensors) {
			list= new ArrayList<GeoUnit>();
			sensorUpdateQueue.add(list);
		}else{
			list = sensorUpdateQueue.peek();
		}
		
		for (GeoUnit unit : affected){
			if (list.contains(unit))
				continue;
			list.add(unit);
		}

		if (!firingEvents) {
		}
	}

	private void updateSensorsOnQueue(){
		updatingSensors= true;
		while (sensorUpdateQueue.peek() != null){
			List<GeoUnit> trees= sensorUpdateQueue.poll();
			logger.debug("IN-updateSensorOnQueue - list={}",trees);
			// The placed list is read from the manager when the batch is processed, not when it
			// was queued.
			updateSensorsInner(trees, motionManager.placed);
			logger.debug("OUT-updateSensorOnQueue");
			
			
			if (sensorUpdateQueue.peek() != null){
				logger.warn("updateSensorsOnQueue - new Sensors arrived, continue with firing");
			}		

		}
		updatingSensors= false;
	}
	
	/**
	 * Central function to update the sensors.
	 * 
	 * @param affected
	 *            Stack of moved mother components (where sensor(s) was/were
	 *            attached)
	 * @param placed
	 *            All the other mother components
	 */
	private void updateSensorsInner(List<GeoUnit> affected,  List<GeoUnit> placed) {
		// A batch consumed while disabled is dropped, and logical time does not advance.
		if (!enabled) {
			logger.trace(DebugController.MARK, "called while disabled");
			return;
		}
		
		List<SensorEvent> events= new ArrayList<SensorEvent>();
		
		for (GeoUnit root : affected) {
			// Kept in a field so testSensorsAgainstTree can skip this root when it also appears in
			// `placed`.
			affectedRoot = root;

			// Get the sensors from affected to an array!
			List<MotionSensor> sensorList = extractSensorsFromTree(affectedRoot);
			if (sensorList.isEmpty())
				continue; // No collision for you!

			// Test each against every single component in tree (except mine)
			for (GeoUnit tree : placed) {
				testSensorsAgainstTree(sensorList, tree, events);
			}
		}

		if (!events.isEmpty()) {
			logger.trace(DebugController.MARK, "adding events to the sensor queue: {}", events);

			boolean accepted = eventQueue.offer(events);
			if (!accepted)
				logger.error("eventQueue full?");
		}

		// Static, so the count is shared by all controllers. Each processed batch gets a new value
		// for updateWorldLocation.
		logicalTime++;
	}

	/**
	 * Converts sensor tree to an array for iterations
	 * 
	 * @param tree
	 * @return
	 */
	private List<MotionSensor> extractSensorsFromTree(GeoUnit tree) {
		// Collects sensors depth-first, the root's own sensors first.
		List<MotionSensor> result = new ArrayList<MotionSensor>(tree.sensors());
		for (GeoUnit child : tree.children()) {
			result.addAll(extractSensorsFromTree(child));
		}
		return result;
	}

	private void testSensorsAgainstTree(List<MotionSensor> sensorsList, GeoUnit tree, List<SensorEvent> eventStack) {
		// Identity check against the top-level root only.
		if (affectedRoot == tree) {
			return; // Skip the tree that caused the events
		}

		// First go through all the sensors
		for (MotionSensor mySensor : sensorsList) {
			if (sensorDisabled(mySensor))
				continue;

			testSensorAgainstTree(mySensor, tree, eventStack);
		}

		// Then descend/recurse to the other sensors (this needs testing between each other => same operation)
		for (GeoUnit child : tree.children()) {
			testSensorsAgainstTree(sensorsList, child, eventStack);
		}
	}

	private boolean sensorDisabled(MotionSensor sensor) {
		// Sensors without an owner are skipped because events are delivered to the owner.
		return sensor.owner == null || !sensor.isEnabled(); // Skip only the
															// disabled/useless
															// sensors
	}

	private void testSensorAgainstTree(MotionSensor sensor, GeoUnit tree, List<SensorEvent> eventStack) {
		// For each subcomponent (their sensors)
		for (MotionSensor treeSensor : tree.sensors()) {
			if (treeSensor == sensor) // Never against each other
				continue;

			if (sensorDisabled(treeSensor))
				continue;

			// Both locations are refreshed before every pair test, using the current batch's
			// logical time.
			sensor.updateWorldLocation(logicalTime);
			treeSensor.updateWorldLocation(logicalTime);

			testSensorAgainstSensor(sensor, treeSensor, eventStack);
		}
	}

	private void testSensorAgainstSensor(MotionSensor sensor, MotionSensor treeSensor, List<SensorEvent> eventStack) {
		float sqrDist = sensor.getSqrDist(treeSensor);
		boolean isExact = sqrDist < ACCURACY;
		String sensorId = sensor.getId();
		String treeSensorId = treeSensor.getId();

		// `limit` is compared to a squared distance, so it must be given squared.
		if (sqrDist < sensor.limit) {
			logger.trace(DebugController.MARK, "testSensorAgainstSensor: {} and {} was separated by {}", new Object[] { sensorId, treeSensorId, sqrDist });

			// Were sensors already in contact
			if (!sensor.hasPartner(treeSensor)) {
				// Not in contact -> commence event!
				logEventDetails("IN", sensor, treeSensor, sqrDist, isExact);
				// The passive sensor's owner receives the event; the affected ID is the moving
				// sensor's.
				eventStack.add(new SensorEvent(SensorEvent.SensorEventType.IN, treeSensor.owner, sensorId, treeSensorId, sqrDist, isExact));

				// Sensors now have a partner
				sensor.addPartner(treeSensor);
				// Linked both ways so later tests from either side see the contact.
				treeSensor.addPartner(sensor);
			}

			// Were sensors in contact, either sensor or treeSensor has moved!
			else if (treeSensor.isChanged() || sensor.isChanged()) {
				logEventDetails("MOVE", sensor, treeSensor, sqrDist, isExact);
				eventStack.add(new SensorEvent(SensorEvent.SensorEventType.MOVE, treeSensor.owner, sensorId, treeSensorId, sqrDist, isExact));
			} else {
				logger.trace(DebugController.MARK, "sensors " + sensorId + " and " + treeSensorId + " are partners and none is changed, so no event!");
			}
		}

		// The sensors are over their respective limits - end the contact
		// (=from limit sensors re-activate events)
		else if (sensor.hasPartner(treeSensor)) {
			logEventDetails("OUT", sensor, treeSensor, sqrDist, isExact);
			eventStack.add(new SensorEvent(SensorEvent.SensorEventType.OUT, treeSensor.owner, sensorId, treeSensorId, sqrDist, isExact));
			sensor.removePartner(treeSensor);
			treeSensor.removePartner(sensor);
		}
	}

	private void logEventDetails(String type, MotionSensor sensor, MotionSensor treeSensor, float sqrDist, boolean isExact) {
		// Avoids building argument arrays when trace logging is off.
		if (!logger.isTraceEnabled()) {
			return;
		}
		
		logger.trace(DebugController.MARK, "-->SENSOR{}:     sensor={}", type, sensor);
		logger.trace(DebugController.MARK, "   SENSOR{}: treesensor={}", type, treeSensor);
		logger.trace(DebugController.MARK, "   SENSOR{}:    sqrDist={}, limit={}, exact={}", VarargHelper.va(type, sqrDist, sensor.limit, isExact));
	}

	/**
	 * Wipes the memory clean
	 */
	public void clear() {
		// Clear the controller stack
		sensors.clear();
	}

	public void removeSensors(GeoUnit com) {
		for (MotionSensor sensor : com.sensors()) {
			sensors.remove(sensor.getId());
		}
	}

	public MotionSensor getSensor(String id) {
		return sensors.get(id);
	}

	public void addSensor(MotionSensor sensor) {
		sensors.put(sensor.getId(), sensor);
	}
	
	/**
	 * Returns all sensors for the given component.
	 * @param component
	 * @return The list of sensors, may be empty but not null.
	 */
	public List<MotionSensor> getSensorsFor(BaseComponent component){
		List<MotionSensor> result = new ArrayList<MotionSensor>();
		for (MotionSensor sensor : sensors.values()){
			if (sensor.owner == null)
				continue;
			// Every owned sensor must have a PlugSensorOwner; any other owner type throws
			// ClassCastException.
			PlugSensorOwner pso = (PlugSensorOwner) sensor.owner;
			Plug plug = pso.getPlug();
			RoleVar roleVar = plug.getControllingVariable();
			GenericComponent holder = roleVar.getHolder();
			String id = holder.getID();
			if (id.equals(component.getID())){
				result.add(sensor);
			}
		}
		return result;
	}

	public Collection<MotionSensor> getSensors() {
		// A live view of the map: later add and remove calls show through it.
		return this.sensors.values();
	}

	//Logical time used to validate the age of the sensors' world coordinates
	private static long logicalTime = 0;
}
