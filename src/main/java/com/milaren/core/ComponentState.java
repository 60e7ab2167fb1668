/*
 * Builds and owns the runtime state of a placed component and tears it down again. `init` runs the
 * superclass setup, then creates a group handler for cluster or typical types, then `initState`
 * builds the state vector and everything hung on it: touch sensors, state variables, rules, zone
 * controls, chains, measurements, drop points, sensor effects and frame controllers. `initCursor`
 * then builds the pick display. Most other methods read that state, so they expect `init` to have
 * run. Cluster membership is kept up to date as descendants arrive or leave. `delete` and
 * `dispose` release the sensors, cursors and drop points.
 */
package com.milaren.core;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Component;
import com.milaren.core.api.Role;
import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateHolder;
import com.milaren.core.connection.chain.ChainFactory;
import com.milaren.core.connection.chain.ChainHolder;
import com.milaren.core.connection.chain.PredefinedMeasurementChainFactory;
import com.milaren.core.dnd.DropObject;
import com.milaren.core.dnd.TouchSensorDropPoint;
import com.milaren.core.filter.AcceptAllFilter;
import com.milaren.core.filter.ClusterFilter;
import com.milaren.core.filter.ComponentFilter;
import com.milaren.core.frame.FrameController;
import com.milaren.core.frame.FrameControllerData;
import com.milaren.core.frame.LineController;
import com.milaren.core.frame.LineControllerData;
import com.milaren.core.frame.TubeController;
import com.milaren.core.frame.TubeControllerData;
import com.milaren.core.frame.rack.RackController;
import com.milaren.core.frame.rack.RackControllerData;
import com.milaren.core.proto.ComponentType;
import com.milaren.core.proto.CursorData;
import com.milaren.core.proto.GenericComponentData;
import com.milaren.core.proto.StateData;
import com.milaren.core.proto.StateSetData;
import com.milaren.core.proto.TouchSensorData;
import com.milaren.core.proto.VisualData;
import com.milaren.core.proto.ZoneData;
import com.milaren.core.state.RuleSystemFactory;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVector;
import com.milaren.core.state.StateVectorRules;
import com.milaren.core.state.factory.CustomStateVariableFactory;
import com.milaren.core.state.factory.CustomStateVariableFactoryForComponent;
import com.milaren.core.state.factory.StateVariableFactory;
import com.milaren.core.state.factory.StateVariableFactoryForComponent;
import com.milaren.core.state.measurement.StaticMeasurementControl;
import com.milaren.core.state.measurement.StaticMeasurementsCreator;
import com.milaren.core.subsystem.SubSystem;
import com.milaren.core.subsystem.SubSystemController;
import com.milaren.core.subsystem.SubSystemControllerData;
import com.milaren.core.subsystem.SubSystemManager;
import com.milaren.util.debug.DebugController;
import com.milaren.visual.VisualController;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.VisualNode;
import com.milaren.visual.component.ActiveVisualComponent;
import com.milaren.visual.cursor.Cursor;
import com.milaren.visual.cursor.SelectCursor;
import com.milaren.visual.cursor.SelectItem;
import com.milaren.visual.sensor.SensorControl;
import com.milaren.visual.sensor.SensorGroup;
import com.milaren.visual.sensor.TouchSensor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentState extends ComponentMove{

	private static final Logger logger = LoggerFactory.getLogger(ComponentState.class);

	/**
	 * Null until `initState` runs and again after `delete`, which is why `finishState`,
	 * `checkState` and `navigateRolePath` test it first.
	 */
	private StateVectorForComponent mystate = null;

	
	/**
	 * Only created for cluster or typical types; for any other type it stays null and is passed as
	 * null to the state variable factory.
	 */
	private GroupHandler grouphandler;
	/**
	 * Only set for cluster types. `inMyCluster` tests `isCluster` before using it, so non-clusters
	 * never touch the null filter.
	 */
	private ComponentFilter clusterfilter;
	/**
	 * Component-specific cursor; when null, `getSelectCursor` falls back to the world's shared
	 * select cursor.
	 */
	private SelectCursor selectcursor = null;
	
	private ChainHolder chainHolder;
	
	private String subsystem = null;

	private static final String LINECONTROLLER_KEY = "line";
	private static final String TUBECONTROLLER_KEY = "tube";

	public void setSubSystem(String systemid){
		// The event carries the new id and the previous one. The field takes the event's new
		// system before the manager is told, so the manager sees the updated value.
		SubSystemManager.SystemRelationsChangedEvent event = new SubSystemManager.SystemRelationsChangedEvent(systemid, subsystem);
		subsystem = event.newSystem;
		getWorld().getSubSystemManager().updateSystemRelations(this, event);
	}
	public String getSubSystem(){
		return subsystem;
	}

	/**
	 * True when at least one frame controller is a subsystem master whose subsystem has exactly
	 * the given role; false when there are no frame controllers.
	 */
	public boolean isSubsystemRole(Role role) {
		return getFrameControllers().stream()
				.filter(f -> f instanceof SubSystem.Controller.Master)
				.filter(f -> ((SubSystem.Controller.Master)f).getSubSystem().getRole() == role)
				.findAny().isPresent();
	}

	public ComponentState(World world, ComponentType p, int idNumber, String id){
		super(world, p, idNumber, id);
	}

	@Override
	public void init() throws Exception{
		super.init();

		logger.debug(DebugController.SUBIN, "initializing the statevector of : {}", getID());

		ComponentType type = getTypeData();
		// A cluster type without extra data accepts every component through the shared accept-all
		// filter.
		if(type.isCluster()){
			grouphandler = new GroupHandler(this); 
			clusterfilter = type.hasExtraData() ?
					new ClusterFilter(type.getExtraData()) : ACCEPT_ALL_FILTER;
		}
		else if(type.isTypical()){
			grouphandler = new GroupHandler(this); 
			// Typical types are also registered with the world's typical controller, which later
			// calls `registerTypicalMember` on them.
			getWorld().getTypicalController().registerTypical(this);
		}
		

		// Falls back to a default state set when the type has none, so `mystate` is always created
		// by `init`.
		StateSetData stateSetData = type.hasState() ?
					type.getStateData() : new StateSetData("COMPONENTSTATE_DEFAULT_STATE");

		initState(stateSetData);
		initCursor();
		logger.debug(DebugController.SUBOUT, "initialized the statevector of : {}", getID());
	}

	protected void initState(StateSetData stateSetData) {
		logger.debug(DebugController.SUBIN, "initState : {}", getID());
		// The state vector must exist first, because the touch sensors below add their
		// `SensorControl`s to it.
		mystate = new StateVectorForComponent(this,stateSetData);

		initTouchSensors(stateSetData.getSensors());

		StateVariableFactory stateVarFactory = createStateFactory(mystate);
		CustomStateVariableFactory customfac = createCustomStateFactory(mystate);
		// The handler is null here for types that are neither cluster nor typical.
		stateVarFactory.setGroupHandler(grouphandler);
		stateVarFactory.setCustomHandler(customfac);
		stateVarFactory.createStateVariablesAndControls(stateSetData);

		// Rules are built after the state variables and controls they refer to. `initialize` runs
		// only once all controls, including zone and measurement controls, are added. Drop points
		// are created after that, because they look up controls by sensor ref.
		RuleSystemFactory.createRuleSystems(mystate, getWorld().getManager(), stateSetData);
		initZoneControls(getData().getZones());
		initChains();
		initPredefinedMeasurement();
		initStaticMeasurementControls(getData());
		mystate.initialize();
		initDropPoints();
		initActiveVisualComponents();
		initFrame(stateSetData);
		logger.debug(DebugController.SUBOUT, "initState : {}", getID());
	}

	private void initChains() {
		ChainFactory factory = new ChainFactory(mystate);
		// Chains are built from the role variables, so this must follow state variable creation.
		chainHolder = new ChainHolder(factory.create(mystate.getRoleVariables()));
	}

	private void initPredefinedMeasurement() {
		PredefinedMeasurementChainFactory factory = new PredefinedMeasurementChainFactory(this);
		factory.createPredefinedMeaurements();
	}

	private void initStaticMeasurementControls(GenericComponentData data) {
		StaticMeasurementsCreator creator = new StaticMeasurementsCreator(this, data.getStaticMeasurements());
		Collection<StaticMeasurementControl> measurementControls = creator.createMeasurementsWrappedInControls();
		// Each measurement is added to the state vector as an ordinary control.
		for (StaticMeasurementControl measurementControl : measurementControls) {
			mystate.addControl(measurementControl);
		}
	}

	protected void initFrame(StateSetData statedata) {
		initFrameControllers(statedata);
	}

	private void initFrameControllers(StateSetData statedata) {
		// Each controller is stored under its own id, and the data object is cast to the subtype
		// matching its frame type. Frame types other than these four fall through the switch and
		// are ignored.
		for (FrameControllerData data : statedata.getFrameControllers()) {
			switch (data.getFrameType()) {
				case TUBE:
					TubeController tc = new TubeController(this, (TubeControllerData) data);
					addFrameController(tc.getID(),tc);
					break;
				case LINE:
					LineController lineController = new LineController(this, (LineControllerData) data);
					addFrameController(lineController.getID(),lineController);
					break;
				case SUBSYSTEM:
					SubSystemController subbsystemController = SubSystemController.createSubSystemController(this, (SubSystemControllerData) data);
					addFrameController(subbsystemController.getID(),subbsystemController);
					break;
				case RACK:
					FrameController fc = new RackController(this, (RackControllerData) data);
					addFrameController(fc.getID(),fc);
					break;
			}
		}
	}
	

	public final boolean isLineOwner(){
		// True as soon as any frame controller is a `LineController`.
		for (FrameController frameController : frameControllers.values()) {
			if(frameController instanceof LineController){
				return true;
			}
		}
		return false;
	}
	
	public GenericComponent getLineOwner(){
		// Returns this component when it owns a line, its link parent when that parent owns one,
		// and null otherwise; only one level up is checked.
		if(isLineOwner()) 
			return this;
		if(!isLineMember())
			return null;
		return getLinkParent();
	}

	public boolean isLineMember() {
		// Assumes the link parent is a `ComponentState`.
		ComponentState linkParent = (ComponentState)getLinkParent();
		if(linkParent == null) return false;
		return linkParent.isLineOwner();
	}
	

	
	/**
	 * Starts as the shared empty map and is swapped for a real map on the first add. Components
	 * without controllers therefore allocate nothing; the identity comparison below depends on
	 * this.
	 */
	private Map<String, FrameController> frameControllers = Collections.EMPTY_MAP;
	private void addFrameController(String key, FrameController ctr){
		if(frameControllers == Collections.EMPTY_MAP){
			frameControllers = new HashMap<>();
		}
		frameControllers.put(key,ctr);
	}
	public final Collection<FrameController> getFrameControllers(){
		return frameControllers.values();
	}

	public FrameController getFrameController(String id){
		return frameControllers.get(id);
	}

	public FrameController getFrameController(FrameControllerData.FrameControllerType type) {
		// Returns the first match in map iteration order, or null.
		for(FrameController ctr : frameControllers.values()){
			if(ctr.getFrameType() == type) return ctr;
		}
		return null;
	}

	public final LineController getLineController(String id){
		// An exact id hit is used only if it is a line controller. Otherwise the first line
		// controller in map iteration order is returned, or null.
		FrameController ctr = frameControllers.get(id);
		// if not found, get first linecontroller found
		if(ctr!= null && ctr.getFrameType() == FrameControllerData.FrameControllerType.LINE){
			return (LineController)ctr;
		}
		return (LineController)getFrameController(FrameControllerData.FrameControllerType.LINE);
	}

	@Override
	public final Collection<Component> getClusterComponents() {
		// A non-cluster logs an error and gets an empty list instead of touching the group
		// handler.
		if(!isCluster()){
			logger.error("called on a non-cluster : {}", this);
			return Collections.emptyList();
		}
		return grouphandler.getComponents();
	}

	public GroupHandler getGroupHandler(){
		return grouphandler;
	}

	@Override
	public final boolean isCluster() {
		return getTypeData().isCluster();
	}
	
	private StateVariableFactory createStateFactory(StateVectorRules state){
		return new StateVariableFactoryForComponent(state, this);
	}
	private CustomStateVariableFactory createCustomStateFactory(StateVectorRules state){
		return new CustomStateVariableFactoryForComponent(state, this);
	}
	
	
	/**
	 * Each sensor needs a handle on the component's visual, a visual proto and a main node; if any
	 * is missing, that sensor alone is skipped with an error. The group is created even when there
	 * are no sensors, so later loops over it are safe after `init`.
	 */
	private void initTouchSensors(Collection<TouchSensorData> sensorDatums){
		sensorGroup = new SensorGroup();

		for(TouchSensorData se : sensorDatums){
			logger.trace(DebugController.MARK, "creating Sensor : {}", se.getID());

			VisualHandle handle = getVisual().getHandle(se.getHandleID(), false);
			if(handle == null){
				logger.error("Visual insert handle '{}' not found. Skipping sensor {}", se.getHandleID(), se.getID());
				continue;
			}
			VisualData visualData = (VisualData)getDatamgr().getProto(se.visualid);
			if(visualData == null){
				logger.error("visual '{}' missing. Skipping sensor {}", se.visualid, se.getID());
				continue;
			}

			TouchSensor sensor = new TouchSensor(se, getDatamgr().getModel(), this);
			VisualController visualController = getWorld().getVisualController();
			// For component id C1 and sensor S1 this gives "C1:TouchSensor(S1)", and the main node
			// is named "C1:TouchSensor(S1):mainnode".
			String owner = getID() +":TouchSensor(" + se.getID()+ ")";
			VisualNode main = visualController.getVisualNode(visualData,owner + ":mainnode");
			if(main == null){
				logger.error("Problem creating visualComponent for sensor {}.Could not get nodes from Proto: {}", se.getID(), visualData);
				continue;
			}

			ActiveVisualComponent visualComp = new ActiveVisualComponent(main, visualController, visualData,owner,sensor);
			
			visualComp.addToNode(handle);
			sensor.setVisualComponent(visualComp);
			
			// The sensor is registered with both the group, for picking and display, and the state
			// vector, as a control.
			sensorGroup.add(sensor);
			
			SensorControl sc = new SensorControl(mystate, se, sensor);
			mystate.addControl(sc);
		}
	}
	@Override
	public String getActiveSensor(){
		// Null when no sensor is currently picked.
		TouchSensor sensor = sensorGroup.getCurrent();
		if(sensor == null) return null;
		return sensor.getSensorRef();
	}
	
	private void initActiveVisualComponents(){
		for(TouchSensor sensor : sensorGroup.getSensors()){
			ActiveVisualComponent avc = sensor.visualComponent;
			avc.activateEffect(this);
		}
	}
	
	private void initDropPoints(){
		for(TouchSensor sensor : sensorGroup.getSensors()){
			createDropPoint(sensor);
		}
	}
	
	private void createDropPoint(TouchSensor sensor){
		// A drop point exists only when the state vector has a control named by the sensor's ref;
		// otherwise the sensor just logs and gets none.
		StateControl role = getStateVector().getControl(sensor.getSensorRef());
		if(role == null){
			logger.info("No drop point for the sensor: {}", sensor);
			return;
		}
		else{
			TouchSensorDropPoint point = new TouchSensorDropPoint(sensor,role);
			dropPoints.add(point);
		}
	}
		
	@Override
	void unPickSensor(){
		sensorGroup.setCurrent(null);
	}
	
	private void initZoneControls(Iterable<ZoneData> zonesData){
		for(ZoneData data: zonesData){
			// Zones not found on this component are skipped. The zone id is used for both
			// arguments of the default control data.
			Zone zone = getZone(data.getID());
			if(zone == null) continue;
			StateData ctrdata = ZoneControl.getDefaultData(zone.getID(), zone.getID());;
			ZoneControl ctr = new ZoneControl(mystate, ctrdata, zone);
			mystate.addControl(ctr);
		}
	}
	
	private SensorGroup sensorGroup = null;
	private List<TouchSensorDropPoint> dropPoints = new ArrayList<>();
	
	public TouchSensorDropPoint getDropPoint(String sensorID){
		// Linear search by id; returns null when no drop point matches.
		for(TouchSensorDropPoint dropPoint : dropPoints){
			if(dropPoint.getID().equals(sensorID)){
				return dropPoint;
			}
		}
		return null;
	}

	public final boolean isDropPointOwner(){
		return !dropPoints.isEmpty();
	}
	
	/**
	 * A drop onto this very component is ignored. A component with no drop points of its own
	 * forwards the call to both its parent and its link parent, recursively. For example, a child
	 * without sensors under a parent with two drop points activates the parent's two. For
	 * non-owners the loop below is then empty.
	 */
	public final void activateDropPoints(DropObject<ComponentState> dropobj){
		if(dropobj == null){
			logger.error("dropObject is null");
			return;
		}
		
		// avoid activating dropPoints of the object being dropped
		// such objects should be filtered out. 
		if(this.equals(dropobj.getObject())) return;
		if(!isDropPointOwner()){
			if(hasParent()) ((ComponentState)getParent()).activateDropPoints(dropobj);
			if(hasLinkParent()) ((ComponentState)getLinkParent()).activateDropPoints(dropobj);
		}
		for(TouchSensorDropPoint dropPoint : dropPoints){
			logger.debug("activateDropPoints - called on {} with {}",this,dropobj.getObject());
			dropPoint.activate(dropobj);
		}
	}
	
	public final void deactivateDropPoints(){
		// Follows the same path upward as activation, but with no check against the dropped
		// object.
		if(!isDropPointOwner()){
			if(hasParent()) ((ComponentState)getParent()).deactivateDropPoints();
			if(hasLinkParent()) ((ComponentState)getLinkParent()).deactivateDropPoints();
		}
		dropPoints.forEach(TouchSensorDropPoint::deactivate);
	}
	
	private void showSensors(boolean flag){
		// The group is null after `deleteMore`.
		if(sensorGroup == null) return;
		sensorGroup.show(flag);
	}
	
	
	private List<SelectItem> selectcolors = null;

	private void initCursor(){
		// The component's own cursor data wins; the world's cursor data is the fallback, and
		// without either nothing is set up.
		CursorData data = getData().getCursorData();
		if(data == null)
			data = getWorld().getCursorData();
		if(data == null) return;
		if(getVisualComponent() != null){
			logger.trace(DebugController.TEST,"creating selectcolors : {}", this);
			selectcolors = new ArrayList<>();
			for(CursorData.SelectItemData sel : data.getSelectColors()){
				// Only entries targeting the owner become select items, and only when the
				// component has a visual component; entries the visual cannot colour are skipped.
				if(sel.targetIsOwner()){
					SelectItem item = SelectItem.createSelectItem(getVisualComponent(), sel);
					if(item == null){
						logger.debug(DebugController.NOTE,"component '{}' does not support cursor-coloring.", this);
					}
					else
						selectcolors.add(item);
				} else {
					if( null == data.getVisual()){
						logger.error(DebugController.MODEL,"Reference to a handle on the visual for the cursor, which has not been modeled on {}", this);
					}
				}
			}
			// An empty list is turned back into null so `showPicked` skips it.
			if(selectcolors.size() == 0) selectcolors = null;
		}
		// A private select cursor is made only from the component's own cursor data, never from
		// the world fallback, and only for non-insert cursors that name a visual.
		if(getData().getCursorData() != null && data.getCursorType() != CursorData.CursorType.INSERT && data.getVisual() != null){
			selectcursor = Cursor.createSelectCursor(this, data);
		}
	}
	
	private boolean shownAsPicked = false;
	public 
	void showPicked(boolean flag){
		// One flag drives the cursor, the select colours and the sensor visibility together.
		shownAsPicked = flag;
		SelectCursor sc = getSelectCursor();
		if(sc != null){
			if(flag) sc.setOnComponent(this);
			else sc.unsetOnComponent(this);
		}
		
		if(selectcolors != null){
			for(SelectItem item : selectcolors)
				item.setOn(flag);
		}
		showSensors(flag);
	}
	public boolean isShownAsPicked(){
		return shownAsPicked;
	}

	private SelectCursor getSelectCursor(){
		if(selectcursor != null) return selectcursor;
		return getWorld().getSelectCursor();
	}

	@Override
	public final StateHolder.StateHolderType getHolderType() {
		return BaseComponent.STATE_COMPONENT;  
	}
	@Override
	public StateVector getStateVector() {
		return mystate;
	}

	@Override
	public final boolean finishState() {
		if(mystate == null) return true;
		// Status stays at finishing while frame controllers finish and then the state vector. The
		// state vector's result is returned, and a component with no state counts as finished.
		setStatus(STATUS_FINISHING);
		finishFrameControllers();
		boolean flag = mystate.finish();
		
		setStatus(STATUS_READY);
		return flag;
	}

	private void finishFrameControllers() {
		if(frameControllers == null) return;
		for(FrameController ctr : frameControllers.values())
			ctr.finish();
	}

	@Override
	public int checkState() {
		// Zero means OK. An exception while checking is logged and reported as a system error
		// status instead of being thrown.
		if(mystate == null) return 0;
		try{
			int flag = mystate.checkStatus();
			if(flag != 0) logger.warn("non-ok status on component : {}" ,"checkState." + getID(), StateConstants.cfgStatus(flag));
			return flag;
		}
		catch(Exception ex){
			logger.error("Unhandled exceptions encountered while checking the configuration status of " + this, ex);
			return StateConstants.CFG_STATUS_SYSTEMERROR;
		}
	}
	public GenericComponent navigateRolePath(String rolepath){
		// Defaults to treating the role path as required.
		return navigateRolePath(rolepath,true);
	}
	@Override
	public GenericComponent navigateRolePath(String rolepath, boolean required){
		if(mystate == null){
			logger.error("component has no roles : {}", this);
			return null;
		}
		return mystate.navigateRolePath(rolepath, required);
	}

	@Override
	public
	void delete(){
		// Guards against a second delete while one is in progress.
		if(isDeleting()){
			logger.warn("already deleting : {}", this);
			return;
		}
		if(getTypeData().isTypical()) getWorld().getTypicalController().removeTypical(this);
		getWorld().getTypicalController().removeMember(this);
		if(frameControllers != null){
			for(FrameController fc : frameControllers.values())
				fc.cleanUp();
		}
		// Rules are disabled before the sensors, cursors and superclass teardown run. The state
		// vector is cleaned only after `super.delete`, then dropped.
		mystate.disableRules();
		deleteMore();
		super.delete();
		if(mystate != null) mystate.cleanUp();
		mystate = null;

	}

	@Override
	public void dispose(){
		// Can run after `delete`, because `deleteMore` skips anything already released.
		deleteMore();
		if(grouphandler != null){
			grouphandler.clear();
			grouphandler = null;
		}
		super.dispose();
	}
	private void deleteMore(){
		// Picking is switched off first, while the cursor, colours and sensors still exist.
		// Running it after they are released would leave them switched on.
		showPicked(false);
		
		if(sensorGroup != null){
			sensorGroup.cleanUp();
			sensorGroup = null;
		}
		
		if(selectcolors != null){
			selectcolors.clear();
			selectcolors = null;
		}
		if(selectcursor != null){
			selectcursor.cleanup();
			selectcursor = null;
		}
		dropPoints.clear();
	}
	
	// classes follow in the hierarchy if they are not handled as a cluster
	// this is also true having seeing the cluster-filter: members in the hierarchy where added to the cluster earlier
	// and should therefore be treated as direct sub-frames.
	@Override
	protected void newDescendant(List<ComponentBase> childMesh){
		if(!inMyCluster(childMesh.get(0))){
			super.newDescendant(childMesh);
			return;
		}
		for(Component c: childMesh){
			for(Component each : ((ComponentState)c).getNonClusterSubTree()){
				if(clusterfilter.accept(each))
					grouphandler.add(each);
			}
		}
	}
	@Override
	protected void lostDescendant(List<ComponentBase> childMesh){
		// Mirrors `newDescendant`, removing the same components from the group handler.
		if(!inMyCluster(childMesh.get(0))){
			super.lostDescendant(childMesh);
			return;
		}
		for(Component c: childMesh){
			for(Component each : ((ComponentState)c).getNonClusterSubTree()){
				if(clusterfilter.accept(each))
					grouphandler.remove(each);
			}
		}
	}
	/**
	 * Holds this component, then each child's list recursively. Entries accepted by this
	 * component's own cluster filter are dropped, which happens only when this component is itself
	 * a cluster.
	 */
	private List<Component> getNonClusterSubTree() {
		List<Component> result = new ArrayList<>();
		result.add(this);
		for(Component child : getChildren()){
			List<Component> nonCluster = ((ComponentState)child).getNonClusterSubTree();
			result.addAll( filterMyCluster(nonCluster) );
		}
		return result;
	}
	private Collection<? extends Component> filterMyCluster(List<Component> components) {
		List<Component> result = new ArrayList<>();
		for(Component component : components){
			if(inMyCluster(component)) continue; // filter out cluster members
			result.add(component);
		}
		return result;
	}
	private boolean inMyCluster(Component component) {
		// Always false for non-clusters, so the filter is never consulted for them.
		return  getTypeData().isCluster() &&	clusterfilter.accept(component);
	}
	

	public ChainHolder getChainHandler() {
		return chainHolder;
	}
	
	public void registerTypicalMember(ComponentState comp){
		// Only typical masters have members; `init` gave them a group handler.
		if(!getTypeData().isTypical()){
			logger.error("Invalid action - can only be done on a TypicalMaster. Trying to register member '{}' on '{}'" ,comp, this);
			return;
		}
		grouphandler.add(comp);
	}
	
	public void unregisterTypicalMember(ComponentState comp){
		if(!getTypeData().isTypical()){
			logger.error("Invalid action - can only be done on a TypicalMaster. Trying to unregister member '{}' on '{}'" ,comp, this);
			return;
		}
		// Nothing is removed while the master itself is being deleted.
		if(isDeleting()) return;
		grouphandler.remove(comp);
	}
	
	
	/**
	 * Shared by every cluster whose type has no extra data.
	 */
	private static final ComponentFilter ACCEPT_ALL_FILTER = new AcceptAllFilter();

}
