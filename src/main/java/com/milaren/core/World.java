/*
 * Holds the runtime world of a configuration: its components, the group named groupall, the world
 * and system components, cursors, measurements and the motion and visual parts. A single status
 * field drives the life cycle. Construction runs init, which builds these pieces in a fixed order
 * and ends at STATUS_READY. reset, clearConfiguration and the preLoad/postLoad pair tear them down
 * and rebuild them, with visual updates switched off during the work. Components are numbered,
 * named, admitted into the selectable list, the world component and groupall, and placed freely or
 * through the world geometry's motion connection. Picks pass through componentPicked, optional
 * caching and latePick, which keeps one highlighted component and fires pick events that are
 * dropped while resetting, loading or post-loading.
 */
package com.milaren.core;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Component;
import com.milaren.core.api.Configuration;
import com.milaren.core.api.Dataset;
import com.milaren.core.api.ViewpointController;
import com.milaren.core.connection.plug.Plug;
import com.milaren.core.connection.plug.WPlug;
import com.milaren.core.dnd.DropObject;
import com.milaren.core.event.PickEvent;
import com.milaren.core.event.PickEventGenerator;
import com.milaren.core.event.PickEventListener;
import com.milaren.core.event.PickType;
import com.milaren.core.event.StateEvent;
import com.milaren.core.event.StateEventGenerator;
import com.milaren.core.event.StateListener;
import com.milaren.core.event.StructureEventGenerator;
import com.milaren.core.event.StructureListener;
import com.milaren.core.proto.ComponentType;
import com.milaren.core.proto.CursorData;
import com.milaren.core.proto.GroupData;
import com.milaren.core.proto.MeasurementPlanesData;
import com.milaren.core.proto.VisualData;
import com.milaren.core.proto.VisualGeometryData;
import com.milaren.core.proto.WorldData;
import com.milaren.core.state.StateElement;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVectorImpl;
import com.milaren.core.state.measurement.Measurement;
import com.milaren.core.state.measurement.MeasurementPointSelection;
import com.milaren.core.state.measurement.plane.MeasurementPlaneCreator;
import com.milaren.core.state.measurement.plane.MeasurementPlanes;
import com.milaren.core.subsystem.SubSystem;
import com.milaren.core.subsystem.SubSystemManager;
import com.milaren.exceptions.ModelErrorException;
import com.milaren.motion.MotionManager;
import com.milaren.motion.SensorController;
import com.milaren.util.CyclicList;
import com.milaren.util.SelectableUtils;
import com.milaren.util.VarargHelper;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.Vector3f;
import com.milaren.visual.VisualController;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.VisualNode;
import com.milaren.visual.component.VisualDebug;
import com.milaren.visual.component.VisualSource;
import com.milaren.visual.component.VisualWorld;
import com.milaren.visual.cursor.Cursor;
import com.milaren.visual.cursor.SelectCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <hr>
 * <h2>Responsible of the world so to speak.</h2>
 * The world manages all the datacomponents inside it.
 * It can be saved and loaded, and several selections of its components can be done.
 * Components are created in it and the current-concept is also handeled here.
 * Most of the actual control is done using the "Manager" object, which connects
 * many of the other services (datamgr etc) together.
 * <br>NOTE: when a datacomponent is de-selected, it should also be "pickedEvent" (pick nil) caused.
 * NOTE: A Dataset is a state-vector, modelled as name-value pairs. The variables inside
 * are called state-variables, and if they belong to a component they are called statecontrols.
 */
public final class World implements Configuration {
    private static final Logger logger = LoggerFactory.getLogger(World.class);

    /**
     * Mode id accepted by setMode; MODE_INSERTCURSOR_OFF hides the insert cursor and any other
     * byte value shows it.
     */
    public static final String MODEID_INSERTCURSOR = "insertcursor";
    public static final byte MODE_INSERTCURSOR_OFF = 0;
    public static final byte MODE_INSERTCURSOR_ON = 1;

    /**
     * Legacy id of the world group; getGroup maps it to ALL_GROUP_NAME and logs a deprecation
     * error.
     */
    private static final String OLD_ALL_GROUP_NAME = "Group:All";
    public static final String ALL_GROUP_NAME = "groupall";

    /**
     * Static and public, so every World in the process shares them; initVisualWorld sets both from
     * the visual geometry data, and showGeometry overwrites SHOW_COLLISION.
     */
    public static boolean SHOW_COLLISION = false;
    public static boolean FLASH_ON_COLLISION = false;

    /**
     * First automatic component number, used after construction and again after
     * deleteAllComponents resets the counters.
     */
    private static final int START_NUMBER_UNIQUE = 1;

    static final float[] ORIGO = {0, 0, 0};

    /**
     * Flag names looked up by initOneFlag in the system parameters; the default text "true" leaves
     * both flags on unless they are configured otherwise.
     */
    private static final String PARAM_CALCEXECUTEAFTERLOAD = "calc_executeafterload";
    private static final String DEFAULT_CALCEXECUTEAFTERLOAD = "true";

    private static final String PARAM_LOGICEXECUTEAFTERLOAD = "logic_executeafterload";
    private static final String DEFAULT_LOGICEXECUTEAFTERLOAD = "true";

    ////////////////
    // attributes
    ////////////////
    private CyclicList<ComponentBase> listComponents = new CyclicList<>();

    /**
     * Next number handed out to a component created without an explicit number; createComponent
     * post-increments it, and generateComponentId may push it further past taken ids.
     */
    private int uniqueComp = START_NUMBER_UNIQUE;
    /**
     * Count of components passed through adminComponent. Only deleteAllComponents sets it back to
     * 0, and startUniqueNumber refuses start numbers below it.
     */
    private int numberComp = 0;
    /**
     * Life-cycle phase, one of the Configuration status constants; sendPickEvent, componentPicked,
     * createGroup, createWorldComponent and removeMe all branch on it.
     */
    private int status = Configuration.STATUS_INITIALIZING;//too early.

    private final Manager manager;
    private final WorldData worldData;
    private final Dataset worldExtraData;
    private final CursorData worldCursorData;
    private final VisualGeometryData worldVisualGeometry;
    /**
     * Read once from the world data. When it is false, collision is switched off in
     * initMotionManager, and enableCollision then does nothing, so collision cannot be switched
     * back on.
     */
    private final boolean hasCollisionManager;
    private TypicalController typicalController;

    private SubSystemManager subsystemManager;
    private PickEventGenerator pickEventGenerator;
    private StructureEventGenerator structureEventGenerator = null;
    private SystemComponent systemcomp = null;
    private MotionManager motionManager;
    private VisualWorld visualWorld = null;
    private VisualHandle visualRoot;
    private VisualDebug visualGeometryDebug;

    /**
     * Groups by id. createSystemGroups stores groupall under ALL_GROUP_NAME, and deleteAllGroups
     * replaces the whole map with an empty one.
     */
    private Map<String, ComponentGroup> groups = new HashMap<>();
    private ComponentGroup groupall;
    private WorldComponent worldComponent;
    private Cursor insertcursor = null;
    private SelectCursor selectcursor = null;
    /**
     * Filled by addMeasurement; the methods that add, read or remove entries lock on this list
     * object.
     */
    private List<Measurement> measurements = new ArrayList<>();
    private MeasurementPlanes planes;

    /**
     * Copies the parts of the world data used later and then runs init, so the World is fully
     * built and in STATUS_READY when the constructor returns.
     */
    public World(Manager manager, WorldData worldData) {
        this.manager = manager;
        this.worldData = worldData;
        this.worldExtraData = worldData.getExtraData();
        this.worldCursorData = worldData.getCursorData();
        this.worldVisualGeometry = worldData.getVisualGeometry();
        this.hasCollisionManager = worldData.getCollision();

        init();
    }

    /**
     * The order matters. The motion manager must exist before initVisual hands it to VisualDebug.
     * createWorldAndGroups reads isLoading, which is false here because status is
     * STATUS_INITIALIZING, so the world component and groupall start ready. finishConfiguration
     * runs last, after every part it finishes exists.
     */
    private void init() {
        setStatus(Configuration.STATUS_INITIALIZING);

        typicalController = new TypicalController();
        subsystemManager = new SubSystemManager(this);

        initEventGenerator();
        // The system component is optional; without system data systemcomp stays null, and
        // finishConfiguration counts it as finished.
        initSystemComponent(worldData.getSystem());
        initMotionManager();
        initVisualWorld();
        createWorldAndGroups();
        initCursor();
        initFlags();
        initMeasurementPlanes(worldData.getMeasurementPlanesData());
        finishConfiguration();

        setStatus(Configuration.STATUS_READY);//ready.
    }

    private void initMeasurementPlanes(MeasurementPlanesData measurementPlanesData) {
        MeasurementPlaneCreator creator = new MeasurementPlaneCreator();
        this.planes = creator.create(measurementPlanesData);
    }

    ////////////////
    // temporal methods
    ////////////////
    private void initEventGenerator() {
        pickEventGenerator = new PickEventGenerator();
        structureEventGenerator = new StructureEventGenerator();
    }

    /**
     * finishState runs here right after construction and again on every finishConfiguration.
     */
    private void initSystemComponent(WorldData.SystemData system) {
        if (system!=null) {
            systemcomp = new SystemComponent(manager, this, system);
            systemcomp.finishState();
        }
    }

    private void initMotionManager() {
        motionManager = new MotionManager();

        // Because this runs again from clearState, each clear gets a fresh motion manager with the
        // same collision setting.
        if (!hasCollisionManager) {
            logger.warn("init - cancollide set to false");
            motionManager.enableCollision(false);
        }
    }

    private void createWorldComponent() {
        logger.debug(DebugController.SUBIN, "createWorldComponent");

        worldComponent = new WorldComponent(this, worldData);
        // The load status follows the world status: STATUS_LOADING when reached from preLoad, and
        // STATUS_READY from init and reset, where the status is STATUS_INITIALIZING.
        worldComponent.setLoadStatus(isLoading() ? Configuration.STATUS_LOADING : Configuration.STATUS_READY);
        worldComponent.init();

        logger.debug(DebugController.SUBOUT, "createWorldComponent");
    }

    private void initVisualWorld() {
        try {
            // Any exception from building the visuals is logged and swallowed, so the World still
            // builds. visualWorld then stays null: getViewpointController returns null and
            // addToRoot attaches nothing.
            VisualData vizdata = worldData.getVisualData("visual");
            if (vizdata==null) {
                logger.trace(DebugController.TEST, "no visual data assigned.");
                // This return leaves initVisualWorld entirely, so the collision display flags
                // below are read only when visual data exists.
                return;
            }
            initVisual(vizdata);
        }
        catch (Exception ex) {
            logger.error("initVisual", ex);
        }

        if (worldData.getVisualGeometry()!=null) {
            SHOW_COLLISION = worldData.getVisualGeometry().showAlways();
            FLASH_ON_COLLISION=worldData.getVisualGeometry().flashOnCollision();
        }
    }

    private void initVisual(VisualData visualData) throws Exception {
        if (visualData==null) {
            logger.error("not VisualData object");
            return;
        }
        // Builds the scene node for the world from the proto data; a null node is turned into an
        // IllegalArgumentException, which initVisualWorld logs.
        VisualNode main = getVisualController().getVisualNode(visualData, "World");
        if (main==null)
            throw new IllegalArgumentException("While creating visualComponent: " +
                "Could not get nodes from Proto: " + visualData);

        // A viewpoint name given as a world param is still passed to VisualWorld, but a
        // deprecation warning is logged.
        String init_vp_deprecated = worldData.getParam("initialviewpoint");
        if (init_vp_deprecated!=null) {
            logger.warn(DebugController.DEPRECATED, "Setting initialviewpoint as extradata is " +
                "deprecated. Please use attribute isinit on the viewpoint instead");
        }

        visualWorld = new VisualWorld(
            this, main, getVisualController(), visualData, init_vp_deprecated);
        visualRoot = visualWorld.getRootHandle();//World root, transformable and non-transformable.
        // Without a root handle, visualRoot stays null and the geometry debug view below is not
        // built.
        if (visualRoot==null) {
            logger.error("NO ROOTNODE SO NO CONTACT TO THE VIRTUAL WORLD!");
            return;
        }

        // Debug view hung under the world root and fed by the motion manager; showStaticGeometry
        // shows or hides it.
        visualGeometryDebug = new VisualDebug(getVisualController(),
            visualRoot.getNode(), motionManager);
    }

    ////////////////
    // get-methods
    ////////////////    
    public Dataset getExtraData() { return worldExtraData; }

    public final Manager getManager() { return manager; }

    public Datamgr getDatamgr() { return manager.getDatamgr(); }

    public VisualController getVisualController() { return manager.getVisualController(); }

    @Override
    public WorldComponent getWorldComponent() { return worldComponent; }

    @Override
    public SystemComponent getSystemComponent() { return systemcomp; }

    @Override
    public final int getStatus() { return status; }
    private void setStatus(int stat) { status = stat; }    

    /**
     * Each of these tests compares the one status field, so at most one is true at a time, and
     * none while initializing or shut down.
     */
    public final boolean isLoading() { return status==Configuration.STATUS_LOADING; }

    public final boolean isPostLoading() { return status==Configuration.STATUS_POSTLOADING; }

    public final boolean isResetting() { return status==Configuration.STATUS_RESETTING; }

    public final boolean isReady() { return status==Configuration.STATUS_READY; }

    @Override
    public MeasurementPlanes getMeasurementPlanes() {
        return planes;
    }

    ////////////////
    // events
    ////////////////
    void cleanUp() {
        // Set first, so components removed while the groups are emptied below hit the early return
        // in removeMe instead of picking a new current component.
        setStatus(Configuration.STATUS_SHUTDOWN);//Possibly not yet deleted things will try to remove themself...

        // From here on, addPickedEventListener and removePickedEventListener only log an error and
        // return.
        pickEventGenerator = null;
        try {
            for (ComponentGroup group : groups.values())
                group.deleteAll();
        }
        catch (NullPointerException ex) {
            logger.error("DEV ERROR - null exception encountered", ex);
        }

        worldComponent.cleanUp();
        if (visualWorld != null) visualWorld.cleanUp();
        visualWorld = null;
        groupall = null;
        groups.clear();
        groups = null;
        listComponents.clear();
        listComponents = null;
        motionManager.clear();
        motionManager = null;

        structureEventGenerator.cleanup();
        structureEventGenerator = null;
    }

    @Override
    public void reset() {
        logger.info(DebugController.KEYIN, "Reset World");
        // Visual updates are disabled first. resetState empties everything including the groups. A
        // new world component and groupall are then built under STATUS_INITIALIZING, so they start
        // ready. postReset re-enables updates, fires the system reset event and sets STATUS_READY.
        preReset();
        resetState();
        setStatus(Configuration.STATUS_INITIALIZING);
        createWorldAndGroups();
        finishConfiguration();
        postReset();
        logger.info(DebugController.KEYOUT, "Reset World");
    }

    private void createWorldAndGroups() {
        createWorldComponent();
        createSystemGroups();
    }

    @Override
    public void clearConfiguration() {
        // Unlike reset, this keeps the world component, groupall and the data source manager, and
        // only replaces components, measurements and the motion manager. The status is not changed
        // before the clear, so the null pick in clearState can still send a NOCOMPONENT event.
        logger.info(DebugController.KEYIN, "Clear Configuration");
        
        preReset();
        clearState();
        postReset();

        logger.info(DebugController.KEYOUT, "Clear Configuration");
    }

    /**
     * Leaves the world in STATUS_LOADING with visual updates disabled and a fresh world component
     * and groupall built in loading state. postLoad has to follow to finish state, re-enable
     * updates and return to STATUS_READY.
     */
    public void preLoad() {
        preReset();
        resetState();
        setStatus(Configuration.STATUS_LOADING);
        createWorldAndGroups();
    }

    public void disableGeometry() {
        // Collision is switched off before sensor events, and enableGeometry turns them back on in
        // the opposite order.
        enableCollision(false);
        enableSensorEvents(false);
    }

    public void enableGeometry() {
        enableSensorEvents(true);
        enableCollision(true);
    }

    public void enableCollision(boolean flag) {
        if (hasCollisionManager)
            getMotionManager().enableCollision(flag);
    }

    public void enableSensorEvents(boolean flag) {
        // Unlike enableCollision, this is not gated on hasCollisionManager.
        getMotionManager().enableSensorEvents(flag);
    }

    private void preReset() {
        getVisualController().disableUpdates();
    }

    private void clearState() {
        deleteAllComponents();
        // The old measurements are dropped by replacing the list, without the invalidate call that
        // deleteMeasurement makes.
        measurements = new ArrayList<>(); // TODO delete Measurement implement SelectableData
        initMotionManager();

        // A null pick passes every filter in componentPicked. Unless picks are being cached,
        // latePick removes the single highlight and sends NOCOMPONENT with the world component as
        // source; sendPickEvent drops that event while resetting.
        componentPicked((BaseComponent)null);// also clears current
    }

    private void resetState() {
        // The status is set before clearing, so picks and pick events raised during the deletion
        // are ignored.
        setStatus(Configuration.STATUS_RESETTING);
        clearState();
        // Groups go after the components, so deleteAllGroups can report any group that still holds
        // members.
        deleteAllGroups();

        manager.getDataSourceManager().reset();
    }

    private void postReset() {
        getVisualController().enableUpdates();
        getManager().fireSystemEventReset();
        setStatus(Configuration.STATUS_READY);
    }

    private void deleteAllComponents() {
        // Works on a copy, so the loop is unaffected if deleting a component edits listComponents.
        // Components already deleting are skipped, and a false canDelete is only logged.
        List<ComponentBase> copy = listComponents.copyOfInner();
        for (ComponentBase comp : copy) {
            if (comp.isDeleting())
                continue;

            if (!comp.canDelete())
                logger.trace(DebugController.MARK, "canDelete false on : {} - deleting anyway", comp);
            comp.delete();
        }
        // Anything still left after the deletes is cleared directly, and the world group is
        // emptied and reset the same way.
        if (listComponents.size()>0) {
            logger.warn("listComponents not empty : {}", listComponents.size());
            listComponents.clear();
        }

        if (getWorldGroup().size()>0) {
            logger.warn("World Group not empty : {}", getWorldGroup().size());
            getWorldGroup().deleteAll();
            getWorldGroup().reset();
        }

        // TODO delete all netlists
        subsystemManager.deleteAll();

        // Numbering restarts, so the next automatic component gets number 1 again.
        uniqueComp = START_NUMBER_UNIQUE;
        numberComp = 0;
    }

    private void deleteAllGroups() {
        for (ComponentGroup group : groups.values()) {
            // This only logs: groups that still have members and are neither resetting nor
            // deleting are reported, and then every group is dropped along with the map.
            if (!group.isResetting() && !group.isDeleting() && group.size()>0)
                logger.error("called with a non-empty group : {}", group);
        }
        groupall = null;//will be recreated.
        groups = new HashMap<>();
    }

    ////////////////
    // datacomponent
    ////////////////
    public VisualSource getVisual() { return visualWorld; }

    private void createSystemGroups() {
        // Uses the group data from the world data when present, otherwise an empty group named
        // groupall. This group gets id number 0 and is also kept in the groupall field.
        GroupData allGroupData = (worldData.getWorldGroupData()!=null) ?
        		worldData.getWorldGroupData() : new GroupData(ALL_GROUP_NAME);
        ComponentGroup group;
        group = createGroup(allGroupData, 0, ALL_GROUP_NAME);
        groupall = group;
        groups.put(ALL_GROUP_NAME, group);
    }

    private void initCursor() {
        //create the two types of cursors:
        CursorData selectdata = worldData.getCursorData();
        // Each cursor is optional; missing cursor data leaves that cursor null.
        if (selectdata!=null) selectcursor = Cursor.createSelectCursor(this, selectdata);

        CursorData insertdata = worldData.getInsertCursor();
        if (insertdata != null) {
            insertcursor = Cursor.createInsertCursor(this, insertdata);
        }
    }

    /**
     * Returns null both when there is no select cursor and when it is disabled.
     */
    protected SelectCursor getSelectCursor() { return (selectcursor!=null && selectcursor.isEnabled()) ? selectcursor : null; }

    public void postLoad() {
        // Everything moves to STATUS_POSTLOADING, so pick events stay suppressed while
        // finishConfiguration settles the state.
        setLoadStatusOnAll(Configuration.STATUS_POSTLOADING);

        if (!finishConfiguration()) {
            logger.error("problems encountered while trying to reach a legal state");
        } else {
            logger.debug(DebugController.NOTE, "succeeded in reaching a legal state after load");
        }

        // preLoad disabled updates through preReset; they come back on here, before the world
        // becomes ready.
        getVisualController().enableUpdates();
        setLoadStatusOnAll(Configuration.STATUS_READY);

        //Or simply select the first component - if such exists:
        if (listComponents!=null && !listComponents.isEmpty()) {
            ComponentBase newcurrent = listComponents.get(0);
            logger.trace(DebugController.TEST, "testily selecting the first component : {}", newcurrent);
            newcurrent.pick();
        }
    }//load 

    /**
     * Pushes one status onto the world, groupall, each component in groupall, the world component
     * and the subsystem manager; the system component is not part of this walk.
     */
    public void setLoadStatusOnAll(int status) {
        setStatus(status);
        getWorldGroup().setLoadStatus(status);
        for (Component comp : getWorldGroup().getComponents())
            ((GenericComponent)comp).setLoadStatus(status);
        worldComponent.setLoadStatus(status);

        subsystemManager.setLoadStatus(status);
    }

    ////////////////
    // datacomponent - finish-state
    ////////////////
    @Override
    public boolean finishConfiguration() {
        logger.info(DebugController.KEYIN, "finishConfiguration");

        // Each part is evaluated into its own variable before combining, so a failure in one does
        // not skip finishState on the others. The result is true only if all three report true,
        // and a missing system component counts as true.
        boolean okSystem = (systemcomp==null) ? true : systemcomp.finishState();
        boolean okWorldGroup = getWorldGroup().finishState();
        boolean okWorldComponent = worldComponent.finishState();

        boolean result = okSystem && okWorldGroup && okWorldComponent;
        logger.info(DebugController.KEYOUT, "finishConfiguration - returning {}", result);
        return result;
    }

    ////////////////
    // current
    ////////////////
    private ComponentState pickedComponent = null;
    /**
     * Blocks nested picks: while latePick is updating highlights, any further latePick call
     * returns at once.
     */
    private boolean inPickProcess = false;
    /**
     * Last pick received while caching is on; each new pick overwrites it, so only the latest
     * reaches pickCached.
     */
    private BaseComponent cachedPicked;
    private boolean cachedFromGui;
    /**
     * Volatile, so a change made by cachePick or pickCached on one thread is visible to
     * componentPicked on another.
     */
    private volatile boolean cachePick;

    /**
     * Components currently shown as a multi-selection; starts as an empty set.
     */
    private Collection<BaseComponent> currentlyShownMultiselectionGroup = Collections.emptySet();

    /**
     * Turns the highlight off on the old set, stores a copy of the new set and turns it on, so
     * later changes to the caller's collection do not alter the stored set.
     */
    public void showPickedMultiSelection(Collection<BaseComponent> group) {
        showPickedMultiSelection(false);
        this.currentlyShownMultiselectionGroup = new ArrayList<>(group);
        showPickedMultiSelection(true);
    }

    /**
     * The current component is skipped both when turning on and when turning off, which leaves its
     * highlight to componentPicked_singlemode.
     */
    private void showPickedMultiSelection(boolean on) {
        for (BaseComponent comp : currentlyShownMultiselectionGroup) {
            if (getCurrentComponent().equals(comp)) continue;

            ((ComponentState) comp).showPicked(on);
        }
    }

    @Override
    public void componentPicked(BaseComponent newlyPickedComponent) {
        // Counts as a non-GUI pick, so picking the already picked component again sends no second
        // event.
        componentPicked(newlyPickedComponent, false);//from nongui-code.
    }

    public void componentPicked(BaseComponent newlyPickedComponent, boolean fromGui) {
        // A component whose subsystem id resolves to a subsystem can be picked only when that
        // subsystem is INLINE; otherwise the pick is ignored and no event is sent.
        if (newlyPickedComponent!=null && newlyPickedComponent.isComponent()) {
            String subsystemId = ((ComponentState)newlyPickedComponent).getSubSystem();
            Optional<SubSystem> optSubsystem = subsystemManager.getSubSystem(subsystemId);

            if (optSubsystem.isPresent() && optSubsystem.get().getConnStatus() != SubSystem.ConnectionStatus.INLINE) {
                return;
            }
        }

        // While the world resets, non-null picks are dropped, but a null pick still goes through
        // and clears the selection.
        if (newlyPickedComponent!=null && isResetting()) {
            logger.debug(DebugController.NOTE, "Resetting world so ignored : {}", newlyPickedComponent);
            return;
        }
        else
        if (newlyPickedComponent!=null && newlyPickedComponent.isResetting()) {
            logger.debug("picking a component that is deleting. Omiting event on : {}", newlyPickedComponent);
            return;
        }

        // The filters above have already run, and pickCached later hands the stored pick straight
        // to latePick.
        if (cachePick) {
            logger.info(DebugController.DEV, "Caching pick '{}' " + " ({})", newlyPickedComponent,
                    (fromGui?"from gui":"from non-gui"));

            cachedPicked = newlyPickedComponent;
            cachedFromGui = fromGui ;
            return;
        }

        logger.info(DebugController.DEV, "Picking '{}' " + " ({})", newlyPickedComponent,
                (fromGui?"from gui":"from non-gui"));
        latePick(newlyPickedComponent, fromGui);
    }

    public void cachePick() {
        logger.info(DebugController.DEV, "Cache pick enabled");
        cachePick = true;
    }

    /**
     * Does nothing unless cachePick was called. Caching is turned off before replaying, so the
     * replayed pick is not cached again. If no pick arrived in the meantime, the stored value is
     * null and the replay deselects.
     */
    public void pickCached() {
        if (!cachePick) {
            logger.info(DebugController.DEV, "Cache pick disabled, not picking anything");
            return;
        }
        cachePick = false;
        logger.info(DebugController.DEV, "Picking cached '{}' from gui: {}", cachedPicked, cachedFromGui);

        latePick(cachedPicked, cachedFromGui);
        cachedPicked = null;
    }

    /**
     * Public entry that skips the subsystem and reset filters of componentPicked.
     */
    public void latePick(BaseComponent newlyPickedComponent, boolean fromGui) {
        if (inPickProcess) {
            logger.trace(DebugController.TEST, "prevented 'parenthetical' pick");
            return;
        }
        inPickProcess = true;

        // Ignore 'groups', as they should not be pickable:
        if (newlyPickedComponent==null || newlyPickedComponent.isGroup() || newlyPickedComponent.isWorld()) {
            logger.trace(DebugController.MARK,"no component selected");
            if (pickedComponent!=null) {
                pickedComponent.showPicked(false);
                pickedComponent = null;
            }
            // The guard is released before the event is sent, so listeners may start a new pick.
            inPickProcess = false;
            if(newlyPickedComponent==null) {
                sendPickEvent(new PickEvent(PickType.NOCOMPONENT, worldComponent, worldComponent.getID()));
            } else {
                sendPickEvent(new PickEvent(PickType.NOCOMPONENT, newlyPickedComponent, newlyPickedComponent.getID()));
            }
        } else {
            logger.debug(DebugController.SUBIN, "componentPicked : {}", newlyPickedComponent.getID());

            // Decided before componentPicked_singlemode changes pickedComponent. A GUI pick always
            // sends an event; a non-GUI pick sends one only when the component changes. Example:
            // picking A from code twice sends one event, while picking it from the GUI twice sends
            // two.
            boolean sendEvent = fromGui || pickedComponent != newlyPickedComponent;
            componentPicked_singlemode((ComponentState) newlyPickedComponent);

            inPickProcess = false;

            if (sendEvent) {
                logger.trace(DebugController.TEST, "sending PickEvent for: {}", newlyPickedComponent);
                sendPickEvent(new PickEvent(PickType.COMPONENT, newlyPickedComponent, newlyPickedComponent.getID()));
            } else {
                logger.trace(DebugController.TEST, "ignoring since component already picked: {}", newlyPickedComponent);
            }

            logger.debug(DebugController.SUBOUT, "componentPicked : {}", newlyPickedComponent);
        }
    }

    /**
     * Removes the highlight from the list's current component and from pickedComponent when they
     * differ from comp. It highlights comp only if it was not already pickedComponent, then makes
     * comp the current component of the list.
     */
    private void componentPicked_singlemode(ComponentState comp) {
        //deselect the current (if different from the new):
        if  (existCurrent()) {
            if (getCurrentComponent() == comp)
                logger.trace(DebugController.MARK, "already current component");
            else getCurrentComponent().showPicked(false);
        }
        //deselect the old unique-current:
        if (pickedComponent != null && pickedComponent != comp) pickedComponent.showPicked(false);

        //set the new current:
        if(pickedComponent != comp) {
            this.pickedComponent = comp;
            this.pickedComponent.showPicked(true);
        }
        setCurrentComponent(comp);
    }

    /**
     * A requested start below numberComp is logged and ignored; otherwise the next automatic
     * number becomes nr.
     */
    public void startUniqueNumber(int nr) {
        if (nr<numberComp) {
            logger.error("too small : {}/{}", nr, numberComp);
            return;
        }
        uniqueComp = nr;
    }

    public int getUniqueNumber() { return uniqueComp; }

    ////////////////
    // datacomponent - create new
    ////////////////
    @Override
    public Component createComponent(String typeName) {
        // An unknown type throws ModelErrorException before the try, so it is not wrapped; any
        // failure while creating is wrapped in IllegalStateException.
        ComponentType type = getDatamgr().getModel().getComponentType(typeName);
        if (type==null)
            throw new ModelErrorException("No componenttype found: " + typeName);
        try {
            return createComponent(type);
        } catch (Exception e) {
            throw new IllegalStateException("Error while creating component of type " + typeName, e);
        }
    }

    @Override
    public Component createComponentWithInitvalues(String componentRef,
        Map<String, String> varvalues) {
        // Created with an automatic number in loading state and admitted, so it is already
        // selectable but its state is not finished yet.
        Component component = createDisabledComponent(componentRef);

        for (Map.Entry<String, String> entry : varvalues.entrySet()) {
            String varId = entry.getKey();
            String varValue = entry.getValue();

            // Keys that are not variables of the component's state vector are skipped silently.
            if (component.getStateVector().existVar(varId)) {
                component.getStateVector().getVar(varId).setValue(varValue);
            }
        }
        //the component is enabled once its initial values are set
        enable((ComponentState)component);
        return component;
    }

    public Component createDisabledComponent(String typeName) {
        try {
            ComponentState component = createLoadedComponent(typeName, -1);
            adminComponent(component, null);
            return component;

        } catch (Exception e) {
            throw new IllegalStateException("Error while creating component of type " + typeName, e);
        }
    }

    /**
     * Runs postLoad for the whole world first, which finishes the configuration, sets everything
     * ready and picks the first selectable component. It then moves this component from
     * post-loading through finishState to ready.
     */
    public void enable(ComponentState component) {
        postLoad();
        component.setLoadStatus(Configuration.STATUS_POSTLOADING);

        boolean finished = component.finishState();
        if (!finished) {
            logger.error("problems encountered while trying to reach a legal state");
        } else {
            logger.debug(DebugController.NOTE, "succeeded in reaching a legal state after enable");
        }

        component.setLoadStatus(Configuration.STATUS_READY);
    }

    @Override
    public String insertComponent(String type) {
        return insertComponent(type, null);
    }

    /**
     * pos is null when reached from insertComponent(String), so the component goes through
     * connectComponent at the initial position. Returns the new id, or null after any exception,
     * which is logged and not rethrown.
     */
    private String insertComponent(String typeName, float[] pos) {
        logger.debug(DebugController.SUBIN, "inserting a {}", typeName);

        try {
            ComponentState c = (ComponentState) createComponent(typeName);
            logger.trace(DebugController.MARK, "insertComponent : inserting {} into scene", c.getID());

            if (pos!=null) {
                connectComponentPos(c, pos);
            } else {
                connectComponent(c, null);
            }

            c.finishState();
            // A non-GUI pick, so an event is sent because the new component differs from the one
            // already picked.
            componentPicked((BaseComponent) c);

            logger.debug(DebugController.SUBOUT, "inserted component {}", c);
            return c.getID();

        } catch (Exception exx) {
            logger.error("FAILED creating a " + typeName, exx);
        }

        logger.debug(DebugController.SUBOUT, "FAILED creating a {}", typeName);
        return null;
    }

    /**
     * With a plug whose geo unit is not "free" (ignoring case) and a world with geometry, connects
     * through the plug. Any other plug moves the component in freely at the initial position,
     * ignoring the plug's coordinates. Without a plug, a world with geometry connects through the
     * insertion point at the initial position; otherwise the component moves in freely.
     */
    public boolean connectComponent(ComponentMove newcomp, WPlug plug) {
        CoordSys initPos = getInitPosition();

        if (plug != null) {
            if (worldComponent.hasGeometry() && !plug.getGeoUnitID().equalsIgnoreCase("free")) {
                return connectMotion(newcomp, plug);
            } else {
                return moveIntoWorld(newcomp, initPos);
            }
        }
        else if (worldComponent.hasGeometry()) {
            logger.debug(DebugController.NOTE, "can not freely move components that are connected " +
                "to the world geometry. Trying to place component in {}", initPos);

            return connectMotionDefault(newcomp, initPos);
        }
        else {
            return moveIntoWorld(newcomp, initPos);
        }
    }

    private boolean connectComponentPos(
        ComponentMove component,
        float[] pos) {
        if (pos == null) {
            logger.error("called with null position. Use standard connectComponent instead");
            return connectComponent(component, null);
        }

        // Builds a coordinate system that sets only the position from the three floats, e.g. {1,
        // 0, 2}, and places the component through placeInWorld.
        Vector3f position = new Vector3f(pos);
        CoordSys coordSys = new CoordSys();
        coordSys.setPosition(position);

        placeInWorld(component, coordSys);
        return true;
    }

    ////////////////
    // datacomponent - load from datagroupodell
    ////////////////
    public final void loadRootComponent(ComponentMove component, CoordSys coordSys) {
        // Used for components read from a saved configuration; placement goes to the given
        // coordinates with no far-away retry.
        logger.debug(DebugController.SUBIN, "loadComponent : {}", component);

        placeInWorld(component, coordSys);
        logger.debug(DebugController.SUBOUT, "loaded : {}", component);
    }

    ////////////////
    // datacomponent - administrate - create new
    ////////////////
    public synchronized void adminComponent(ComponentState comp, String subsystemId) {
        // Incremented for every admitted component, in a subsystem or not, and used as the floor
        // for startUniqueNumber.
        numberComp++;
        // Components outside any subsystem become selectable, fire an added-structure event and
        // join the world component and groupall.
        if (subsystemId == null) {
            addSelectableComponent(comp);
            connectToWorldGroups(comp);
        } else {
            // Subsystem components become selectable only when their subsystem exists and is
            // INLINE or EMPTY. They are not added to the world component or groupall here, so
            // getComponent by id or number does not find them unless addToGroupAll adds them.
            comp.setSubSystem(subsystemId);
            Optional<SubSystem> ssOpt = subsystemManager.getSubSystem(subsystemId);
            ssOpt.ifPresent(ss -> {
                if (EnumSet.of(SubSystem.ConnectionStatus.INLINE, SubSystem.ConnectionStatus.EMPTY)
                        .contains(ss.getConnStatus())) {
                    addSelectableComponent(comp);
                }
            });

            connectToSubsystemGroups(comp);
        }
    }

    /**
     * These helpers check membership first, so adding twice or removing an absent component does
     * nothing; like adminComponent, they lock on the World.
     */
    public synchronized void removeFromGroupAll(Collection<Component> components) {
        components.stream().filter(c -> groupall.contains((ComponentState) c))
            .forEach(c -> groupall.removeComponent(c));
    }

    public synchronized void addToGroupAll(Collection<Component> components) {
        components.stream().filter(c -> !groupall.contains((ComponentState) c))
            .forEach(c -> groupall.addComponent(c));
    }

    public synchronized void removeFromSelectables(Collection<Component> components) {
        components.stream().filter(c -> listComponents.contains(c)).forEach(c -> listComponents.remove((ComponentBase) c));
    }

    public synchronized void addToSelectables(Collection<Component> components) {
        components.stream().filter(c -> !listComponents.contains(c)).forEach(c -> listComponents.add((ComponentBase) c));
    }

    public synchronized void removeFromWorldComponent(Collection<Component> components) {
        components.stream()
            .filter(c -> worldComponent.contains(c))
            .forEach(c -> worldComponent.removeComponent(c));
    }

    public synchronized void addToWorldComponent(Collection<Component> components) {
        components.stream()
            .filter(c -> !worldComponent.contains(c))
            .forEach(c -> worldComponent.addComponent(c));
    }

    private void connectToSubsystemGroups(ComponentState comp) {
        if (comp.getSubSystem().equals(comp.getID())) {
            // TODO connect to subsystem group
        }

        // TODO connect to subsystem type?
    }

    private void connectToWorldGroups(ComponentState comp) {
        logger.debug(DebugController.SUBIN, "Connect to groupall : {}", comp);
        //connects to the world component
        worldComponent.addComponent(comp);
        //connects to the predefined group :
        groupall.addComponent(comp);

        logger.debug(DebugController.SUBOUT, "Connect to groupall : {}", comp);
    }

    ////////////////
    // datacomponent - administrate - remove me - delete it
    ////////////////

    private void unadminComponent(ComponentBase comp) {
        // Components with no subsystem go through removeSelectableComponent, which also fires a
        // removed-structure event, and are then taken out of every group. Everything else,
        // including non-component entries, is removed by membership checks without an event.
        if (comp.isComponent() && ((ComponentState)comp).getSubSystem() == null) {
            removeFromWorldGroups(comp);
        } else {
            removeFromSubsystemGroups(comp);
        }
    }

    private void removeFromSubsystemGroups(ComponentBase comp) {
        Collection<Component> components = Arrays.asList(new Component[] { comp });
        removeFromSelectables(components);
        removeFromWorldComponent(components);
        removeFromGroupAll(components);
    }

    private void removeFromWorldGroups(ComponentBase comp) {
        removeSelectableComponent(comp);
        removeComponentFromAllGroups(comp);
    }

    //////////////////////////////////
    // private_create
    //////////////////////////////////
    private String generateComponentId(ComponentType type, int idnumber, boolean autoIdNr) {
        // Appends increasing numbers to the type id until no component in groupall has that id.
        // Example: for idnumber 3 with ids T3 and T4 already taken, it tries T3 and T4 and returns
        // T5; for an automatic number it also sets uniqueComp to 6.
        int nameNr = idnumber;
        String compid = type.getID() + nameNr;

        while(getComponent(compid) != null) {
            nameNr++;
            compid = type.getID() + nameNr;
        }
        if(autoIdNr) {
            uniqueComp = nameNr+1;
        }
        return compid;
    }

    /**
     * A negative idnumber takes the next automatic number. The component keeps that idnumber even
     * when generateComponentId chose a larger suffix for its id, as with T5 for number 3.
     */
    private synchronized ComponentState createComponent(ComponentType type, int idnumber,
        int loadStatus) throws Exception {

        boolean autoIdNr = false;
        if (idnumber<0) {
            idnumber = uniqueComp++;
            autoIdNr = true;
        }

        String compid = generateComponentId(type, idnumber, autoIdNr);

        logger.info(DebugController.KEYIN, "starting to create : {}", compid);
        ComponentState comp = new ComponentState(this, type, idnumber, compid);
        comp.setLoadStatus(loadStatus);

        try {
            // Init failures are logged and rethrown unchanged, before the component is admitted
            // anywhere.
            comp.init();
        } catch (Exception e) {
            logger.error("something went wrong", e);
            throw e;
        }

        comp.setStatus(GenericComponent.STATUS_INIT_INITIALIZED);
        logger.info(DebugController.KEYOUT, "finished creating : {}", comp.getID());
        return comp;
    }

    public ComponentState createLoadedComponent(String typeName, int number) throws Exception {
        ComponentType type = getDatamgr().getModel().getComponentType(typeName);
        if (type==null)
            throw new Exception("No componenttype found : " + typeName);

        // An occupied number is only logged; the component is still created with that number.
        Component temp = getComponent(number);
        if (temp!=null)
            logger.error("createLoadedComponent - The number of a loaded component is already "
                +"occupied (new/existing) ({}/{}", typeName, temp);

        ComponentState c = createComponent(type, number, Configuration.STATUS_LOADING);
        // Loaded components start without the pick highlight.
        c.showPicked(false);//on by default.. may cause a lot of overhead at large numbers.

        return c;
    }

    //comp should come into play:
    public ComponentState createComponent(ComponentType type, String subsystemId) throws Exception {
        // Ready status and an automatic number, admitted right away; a null subsystem id puts the
        // component into the world groups.
        ComponentState c = createComponent(type, -1, Configuration.STATUS_READY);
        adminComponent(c, subsystemId);
        return c;
    }

    public ComponentState createComponent(ComponentType type) throws Exception {
        return createComponent(type, null);
    }

    final void removeMe(ComponentBase comp) {
        logger.trace(DebugController.MARK, "removeMe : {}", comp.getID());
        // Read before unadminComponent, because that call removes the component from the cyclic
        // list that holds the current component.
        boolean wasCurrent = (comp==getCurrentComponent());
        unadminComponent(comp);

        // During cleanUp no new pick is made.
        if (getStatus() == Configuration.STATUS_SHUTDOWN) {
            return;//don't do the stuff below..
        }

        // If the removed component was current and the list still has a current one, that one is
        // picked again, so highlight and events follow; otherwise a null pick clears the
        // selection.
        if (wasCurrent) {
            if (existCurrent()) getCurrentComponent().pick();
            else componentPicked((BaseComponent) null);
        }
    }

    //////////////////////////////////
    // misc
    //////////////////////////////////
    public void showGeometry(boolean flag) {
        // Also stores the flag in the static SHOW_COLLISION, so isGeometryVisual reports the last
        // call made on any World.
        getWorldGroup().showGeometry(flag);
        SHOW_COLLISION=flag;
    }

    public void showStaticGeometry(boolean show) {
        if (show) {
            visualGeometryDebug.show();
        }
        else {
            visualGeometryDebug.hide();
        }
    }

    public static boolean isGeometryVisual() {
        return SHOW_COLLISION;
    }

    ////////////////
    // place object
    ////////////////
    private static final Vector3f FAR_AWAY = new Vector3f(-100f, 0f, -100f);
    /**
     * All three lookups use the same name: the plug for the initial position, the plug for the
     * motion connection, and the visual node and motion id used when no plug exists.
     */
    private static final String DEFAULT_INSERTION_POINT = "insert";
    private static final String DEFAULT_INSERTION_NODE = "insert";
    private static final String DEFAULT_INSERTION_PLUG = "insert";

    /**
     * Tries initPos first. If that place fails, it retries at initPos shifted by FAR_AWAY (-100,
     * 0, -100) and then passes the negated offset (100, 0, 100) to the component's mover. Example:
     * an initial position (2, 0, 3) is retried at (-98, 0, -97). Returns false only if both
     * placements fail.
     */
    private boolean moveIntoWorld(ComponentMove c, CoordSys initPos) {
        boolean placed = place(c, initPos);
        if (!placed) {
            logger.debug(DebugController.NOTE, "the original position was occupied. Trying to "
                + "move in from afar instead : {}", c);
            placed = place(c, new CoordSys(initPos.getPosition().add(FAR_AWAY), initPos.getCenter(), initPos.getRotation()));
            if (!placed) {
                logger.error("the 'far away' was not far enough while placing : {}", c);
                return false;
            }
            float[] dT = new float[3];
            dT[0] = -FAR_AWAY.x;
            dT[1] = -FAR_AWAY.y;
            dT[2] = -FAR_AWAY.z;

            c.getMover().move(dT);
        }
        return true;
    }

    /**
     * Priority: the insert cursor's coordinates whenever that cursor exists, enabled or not; then
     * the world plug named insert; then CoordSys.IDENTITY.
     */
    private CoordSys getInitPosition() {
        if (insertcursor != null) {
            return insertcursor.getCoordinates();
        }

        if (worldComponent.getPlugger() != null) {
            Plug insertplug = worldComponent.getPlugger().getPlug(DEFAULT_INSERTION_POINT);
            if (insertplug != null) {
                return insertplug.getCoordinates();
            }
        }

        return CoordSys.IDENTITY;
    }

    /**
     * With world geometry, the component is connected through the insertion point; without it, it
     * is placed directly.
     */
    public boolean placeInWorld(ComponentMove c, CoordSys coordSys) {
        if (worldComponent.hasGeometry()) {
            return connectMotionDefault(c, coordSys);
        } else {
            return place(c, coordSys);
        }
    }

    private boolean place(ComponentMove c, CoordSys coordSys) {
        // On success, the component joins the visual root and its sensors are triggered; on
        // failure neither happens.
        boolean placed = c.place(coordSys);

        if (placed) {
            addToRoot(c);
            c.getMotionManager().triggerSensors();
        }

        return placed;
    }

    /**
     * Uses the component's own current world placement; the placement result is not returned.
     */
    public void rePlaceInWorld(ComponentMove c) {
        CoordSys coordSys = c.getWorldPlacement();

        if (worldComponent.hasGeometry()) {
            connectMotionDefault(c, coordSys);
        } else {
            place(c, coordSys);
        }
    }

    private boolean connectMotion(ComponentMove comp, Plug plug) {
        return connectMotion(comp, plug.getGeoUnitID(), plug.getCoordinates(), plug.getHandle());
    }

    /**
     * Connects the component's geo unit to geounit at coordSys, relative to identity. On success,
     * the component is attached under the visual handle and the world becomes its master; on
     * failure nothing is attached.
     */
    private boolean connectMotion(ComponentMove c, String geounit,
        CoordSys coordSys, VisualHandle handle) {
        // Connects two components together :
        boolean flag = c.getGeoComponent().connect(geounit, CoordSys.IDENTITY, coordSys);
        if (!flag) {
            logger.error("Could not place {} freely in world", c);
            return false;
        }

        c.addToNode(handle);
        c.setWorldAsMaster(true);
        return flag;
    }

    /**
     * When a plug named insert exists, its own coordinates are used and coordsys is ignored.
     * coordsys takes effect only without that plug, together with the default geo unit and handle.
     */
    private boolean connectMotionDefault(ComponentMove comp, CoordSys coordsys) {
        Plug plug = getInsertPlug();
        if (plug == null) {
            return connectMotion(comp, getInsertGeoUnit(), coordsys, getInsertHandle());
        } else {
            return connectMotion(comp, plug);
        }
    }

    public void disconnectMotion(ComponentMove c) {
        // A world without geometry never made a motion connection, so there is nothing to undo.
        if (!worldComponent.hasGeometry()) return;

        c.getGeoComponent().disconnect(getInsertGeoUnit());
        c.setWorldAsMaster(false);
    }

    /**
     * Returns null when the world component has no plugger or no plug named insert.
     */
    private Plug getInsertPlug() {
        Plug insertplug;
        if (worldComponent.getPlugger() != null) {
            insertplug = worldComponent.getPlugger().getPlug(DEFAULT_INSERTION_PLUG);
            if (insertplug != null) {
                return insertplug;
            }
        }

        return null;
    }

    private String getInsertGeoUnit() {
        // The plug's geo unit, or the name insert when there is no plug, is mapped to a motion id
        // by the world component.
        Plug insertplug = getInsertPlug();
        if (insertplug != null) {
            return worldComponent.getMotionID(insertplug.getGeoUnitID());
        } else {
            return worldComponent.getMotionID(DEFAULT_INSERTION_NODE);
        }
    }

    private VisualHandle getInsertHandle() {
        Plug insertplug = getInsertPlug();
        if (insertplug != null) {
            return insertplug.getHandle();
        } else {
            // Falls back to the root handle, logging an error, when no visual node named insert
            // exists.
            VisualHandle visualHandle = getVisual().getHandle(DEFAULT_INSERTION_NODE, false);
            if(visualHandle == null){
                logger.error("Temporary error message. Visual handle 'insert' not found, using " +"'root'.");
                return getVisual().getRootHandle();
            }
            return visualHandle;
        }
    }

    private void addToRoot(ComponentBase c) {
        // Without a visual world, components are not attached to any visual node.
        if(visualWorld == null) return;
        c.addToNode(visualRoot);
    }

    ////////////////
    // simple current-manipulation:
    ////////////////
    public boolean existCurrent() { return getCurrentComponent()!=null; }

    @Override
    public ComponentState getCurrentComponent() {
        // An empty selectable list means there is no current component.
        if (listComponents.isEmpty()) return null;
        return (ComponentState) listComponents.getCurrent();
    }
    public void setCurrentComponent(ComponentBase comp) {
        // Only moves the list's current pointer; no highlight change and no pick event.
        listComponents.setCurrent(comp);
    }    

    public Movable getCurrentMover() {
        //insertcursor has settings as the current is set to null when a component is selected:
        if (insertcursor!=null && insertcursor.isEnabled()) {
            logger.trace(DebugController.TEST, "testily return the cursor object");
            return insertcursor.getMover();
        }
        if (!existCurrent()) return null;
        Movable newMover = getCurrentComponent().getMover();
        if (previousMover!=null && newMover!=previousMover) snaplock = true;
        return newMover;
    }

    ////////////////
    // snap-lock
    ////////////////
    private Movable previousMover = null;
    private boolean snaplock = false;

    public boolean snapLocked() {return snaplock;}

    /**
     * Always clears the lock first. With flag true and a current component, that component's mover
     * is recorded as the reference; otherwise the reference is cleared.
     */
    public void lockOnSnap(boolean flag) {
        snaplock = false;

        if (getCurrentComponent()==null) {
            previousMover = null;
            return;
        }
        if (flag) previousMover = getCurrentComponent().getMover();
        else previousMover = null;
    }

    ////////////////
    // search:
    ////////////////   
    @Override
    public void deleteFromWorld(Component v) {
        // The argument is cast to ComponentBase and deleted through the component itself.
        BaseComponent comp = (BaseComponent)v;
        ((ComponentBase) comp).delete();
    }

    ////////////////
    // groups:
    ////////////////
    //DataGroup:
    private ComponentGroup createGroup(GroupData data, int idnumber, String groupid) {
        // Groups created during a load start in loading state; all others start ready.
        int loadStatus = isLoading() ? Configuration.STATUS_LOADING : Configuration.STATUS_READY;
        return new ComponentGroup(this, data, groupid, idnumber, loadStatus);
    }

    //send deleted groups here...?
    private void removeComponentFromAllGroups(ComponentBase comp) {
        for (ComponentGroup group : groups.values())
            group.removeComponent(comp);
    }

    @Override
    public ViewpointController getViewpointController() {
        return visualWorld==null ? null : visualWorld.getViewpoints();
    }

    CursorData getCursorData() { return worldCursorData; }
    VisualGeometryData getVisualGeometryData() { return worldVisualGeometry; }

    @Override
    public MotionManager getMotionManager() { return motionManager; }

    //////////////////////////////////
    // Components:
    //////////////////////////////////
    //------ get-routines:
    private List<ComponentBase> getSelectables() {
        // A copy, so callers can iterate while components are added or removed.
        return listComponents.copyOfInner();
    }

    @Override
    public Iterator getSelectableComponentsIterator() {
        return getSelectables().iterator();
    }

    @Override
    public List<ComponentBase> getSelectableComponents() {
        return getSelectables();
    }

    @Override
    public List<Component> getAllComponents() {
       // if components.. now only componentgroup "all" - - already sorted.
        return getWorldGroup().getComponents();
    }

    @Override
    public Component getComponent(String id) {
        // Looks only in groupall, so components admitted through a subsystem, which are not put
        // into groupall, are not found.
        ComponentBase comp = groupall.getComponent(id);
        return (Component) comp;
    }

    @Override
    public Component getComponent(int number) {
        ComponentBase comp = groupall.getComponent(number);
        return (Component) comp;
    }

    @Override
    public List<Component> getRootComponents() {
        // Each component's structural root appears once; the order follows the HashSet and is not
        // sorted.
        Set<Component> roots = new HashSet<>();
        for (Component element : getAllComponents()) {
            Component root = (Component) element.getStructuralRoot();
            roots.add(root);
        }
        return new ArrayList<>(roots);
    }

    @Override
    public List<BaseComponent> getTOAComponents(String toa) {
        List<BaseComponent> vec = new ArrayList<>();

        // A matching world component is returned alone. Otherwise matching groups are collected in
        // ascending id number, and plain components are collected the same way only when no group
        // matches.
        if (getWorldComponent().isTypeOfActor(toa)) {
            vec.add(getWorldComponent());
            return vec;
        }

        //first, try to locate among the groups:
        for(ComponentGroup group : getAllGroups()) {
            if (!group.isTypeOfActor(toa))continue;

            // Inserts before the first entry with a larger id number, or appends; equal numbers go
            // after the earlier ones. Example: numbers 5, 2, 7 in visit order give [5], then [2,
            // 5], then [2, 5, 7].
            for(int i=0; i<=vec.size(); i++) {
                if (i==vec.size()) {
                    logger.trace(DebugController.MARK, "reached end of list, "
                   	+"adding group "+ group);
                    vec.add(group);
                    break;
                }
                GenericComponent other = (GenericComponent)vec.get(i);
                logger.trace(DebugController.MARK, "testing  {} against {}", group, other);
                if (group.getIDNumber()<other.getIDNumber()) {
                    logger.trace(DebugController.MARK, "shifting index for all previously found groups");
                    vec.add(i, group);
                    break;
                }
            }//for each previously added.
        }//for each group of this toa
        if (vec.size()>0)return vec;
        
        //second, try to locate among the non-group components:
        for(Component element : getAllComponents()) {
            GenericComponent comp = (GenericComponent) element;
            if (!comp.isTypeOfActor(toa)) continue;

            for(int i=0; i<=vec.size(); i++) {
                if (i==vec.size()) {
                    logger.trace(DebugController.MARK, "reached end of list, adding component "
                    + comp);
                    vec.add(comp);
                    break;
                }
                GenericComponent other = (GenericComponent)vec.get(i);
                logger.trace(DebugController.MARK, "testing  {} against {}", comp, other);
                if (comp.getIDNumber()<other.getIDNumber()) {
                    logger.trace(DebugController.MARK, "shifting index for all previously found "+
                   		"components");
                    vec.add(i, comp);
                    break;
                }
            }//for each previously added.
        }//for each toa
        
        return vec;
    }

    @Override
    public ComponentGroup getGroup(String id) {
        if (id.equals(OLD_ALL_GROUP_NAME)) {
            logger.error(DebugController.DEPRECATED, "Encountered deprecated name of the world group. Temporarily still supported.");
            return groups.get(ALL_GROUP_NAME);
        }
        return groups.get(id);
    }

    @Override
    public BaseComponent getStateHolder(String id) {
        if (id==null) {
            logger.error("unable to locate id: null");
            return null;
        }
        // "world" and "system" are matched ignoring case before components and groups are
        // searched; the system result can be null.
        if (id.equalsIgnoreCase("world")) return worldComponent;
        if (id.equalsIgnoreCase("system")) return systemcomp;
        Component comp = getComponent(id);
        if (comp!=null) return (BaseComponent)comp;
        return (BaseComponent)getGroup(id);
    }

    @Override
    public GenericComponent getComponentFromToa(String toa, int number) {
        // number -1 gives the last match; 0 and 1 both give the first; n above 1 gives index n-1.
        // Example: with three matches, 3 returns index 2 and 4 returns null after a warning.
        List<BaseComponent> toas = getTOAComponents(toa);
        if (toas.size() == 0) {
            logger.warn("No components with toa {} found", toa);
            return null;
        }
        if (number == -1) {
            return (GenericComponent) toas.get(toas.size()-1);
        }
        if (toas.size() < number) {
            logger.warn("index " + number + " out of range , found only "
           	+toas.size() + " components with toa " + toa);
            return null;
        }
        if (number != 0) {
            number--;
        }
        return (GenericComponent) toas.get(number);
    }

    @Override
    public Iterable<ComponentGroup> getGroupsIterator() {
        // Returns the live map values rather than a copy, unlike getAllGroups.
        return groups.values();
    }

    @Override
    public List<ComponentGroup> getAllGroups() {
        return new ArrayList<>(groups.values());
    }

    @Override
    public Collection<String> getGroupIds() {
        // The live key set of the group map.
        return groups.keySet();
    }

    @Override
    public ComponentGroup getWorldGroup() { return groupall; }

    public World getWorld() { return this; }

    //------- add & remove:
    private void addSelectableComponent(ComponentState comp) {
        listComponents.add(comp);
        // The added event is fired only for components entering the selectable list.
        structureEventGenerator.fireAddedComponent(comp);
    }

    private boolean removeSelectableComponent(ComponentBase comp) {
        // Only when the component was actually in the list is it also removed from the world
        // component and groupall, and a removed event fired.
        boolean flag = listComponents.remove(comp);

        if (!flag) {
            logger.warn("{} not in the list", comp.getID());
        } else {
            worldComponent.removeComponent(comp);
            groupall.removeComponent(comp);
            structureEventGenerator.fireRemovedComponent((ComponentState) comp);
        }
        return flag;
    }

    ////////////////////////////////
    //  non-state eventlistening
    ////////////////////////////////
    public void sendPickEvent(PickEvent event) {
        // Events are dropped while resetting, loading or post-loading; mouse-over events are
        // dispatched without the entry and exit log lines.
        if (isResetting()) {
            logger.warn("not dispatching event because World is resetting. {}", event);
            return;//send it up to manager, since someone may have changed it?
        }
        if (isLoading()) {
            logger.trace(DebugController.MARK, "not dispatching event because World is loading. {}", event);
            return;
        }
        if (isPostLoading()) {
            logger.trace(DebugController.MARK, "not dispatching event because World is postLoading. {}", event);
            return;
        }
        if (event.getType() != PickType.MOUSEOVER_IN && event.getType() != PickType.MOUSEOVER_OUT) {
            logger.info(DebugController.KEYIN, "type={}, source={}, sensor={}",
           	VarargHelper.va(event.getType(), event.getComponent(), event.getSensorID()));
        }
        pickEventGenerator.fireEvent(event);
        if (event.getType() != PickType.MOUSEOVER_IN && event.getType() != PickType.MOUSEOVER_OUT) {
            logger.info(DebugController.KEYOUT, "type={}, source={}, sensor={}",
           	VarargHelper.va(event.getType(), event.getComponent(), event.getSensorID()));
        }
    }

    @Override
    public void addPickedEventListener(PickEventListener al) {
        if (pickEventGenerator == null) {
            //World is often reset, but clients are still listening.
            //Must remove them all, and probably not try to send them.
            //NI - demand a reset before.
            logger.error("eventgenerator not ready yet : {}", al);
            return;
        }
        pickEventGenerator.addListener(al);
    }

    @Override
    public void removePickedEventListener(PickEventListener al) {
        if (pickEventGenerator == null) {
            //World is often reset, but clients are still listening.
            //Must remove them all, and probably not try to send them.
            //NI - demand a reset before.
            logger.error("eventgenerator not ready yet : {}", al);
            return;
        }
        pickEventGenerator.removeListener(al);
    }

    ////////////////////////////////
    // state-event handling
    ////////////////////////////////
    @Override
    public final void addStructureListener(StructureListener listener) {
        structureEventGenerator.addStructureListener(listener);
    }

    @Override
    public void removeStructureListener(StructureListener listener) {
        // With no generator the call is ignored; it is logged as an error only when the world is
        // not resetting.
        if(structureEventGenerator == null) {
            if (isResetting()) {
                //possibly helper treeselector is not closed during reset. Not an error, guess...
                logger.trace(DebugController.TEST, "called during reset; ignored. SEG : {}", structureEventGenerator);
                return;
            }
            logger.error("generator not available now");
            return;
        }

        structureEventGenerator.removeStructureListener(listener);
    }

    /**
     * Created on the first addStateListener; until then sendStateEventGlobal sends nothing.
     */
    private StateEventGenerator stateEventGenerator = null;

    @Override
    public final void addStateListener(StateListener listener) {
        if (stateEventGenerator == null) {
            stateEventGenerator = new StateEventGenerator();
        }

        stateEventGenerator.addStateListener(listener);
    }

    @Override
    public final void removeStateListener(StateListener listener) {
        if (stateEventGenerator == null) {
            logger.error("no statelisteners found while removing : {}", listener);
            return;
        }

        stateEventGenerator.removeStateListener(listener);
    }

    public final void sendStateEventGlobal(GenericComponent holder,
        StateElement control, StateEvent.StateEventType eventtype, String message) {
        if (stateEventGenerator == null) return;

        stateEventGenerator.fireStateEvent(holder, control, eventtype, message);
    }

    ////////////////////////////////
    // modes
    ////////////////////////////////
    public void setMode(String id, byte value) {
        // Unknown ids are logged; without an insert cursor, a known mode is accepted and has no
        // effect.
        if (id.equals(MODEID_INSERTCURSOR)) {
            if (insertcursor != null) {
                if (value == MODE_INSERTCURSOR_OFF) {
                    insertcursor.show(false);
                } else {
                    insertcursor.show(true);
                }
            }
        } else {
            logger.error("unrecognized mode : {}", id);
        }
    }

    //BACKWARDS COMPATIBILITY!! REMOVE WHEN ALL MODELS ARE UPDATED
    public void markUsersetAsTemplate() {
        // Walks the world component, every group and every component in groupall, marking each
        // user-set variable as a template.
        GenericComponent comp = (GenericComponent)getWorldComponent();
        StateVectorImpl state = (StateVectorImpl)comp.getStateVector();
        for (StateVar var : state.getStateVariables()) {
            if (var.isUserSet()) {
                var.markAsTemplate();
            }
        }

        for (ComponentGroup group : getGroupsIterator()) {
            StateVectorImpl groupState = (StateVectorImpl)group.getStateVector();
            for (StateVar groupVar : groupState.getStateVariables()) {
                if (groupVar.isUserSet()) {
                    groupVar.markAsTemplate();
                }
            }
        }

        for (Component component : getAllComponents()) {
            GenericComponent gComponent = (GenericComponent)component;
            StateVectorImpl componentState = (StateVectorImpl)gComponent.getStateVector();
            for (StateVar componentVar : componentState.getStateVariables()) {
                if (componentVar.isUserSet()) {
                    componentVar.markAsTemplate();
                }
            }
        }
    }

    public boolean executeCalculationAfterLoad() {
        return getFlag(PARAM_CALCEXECUTEAFTERLOAD);
    }

    public boolean executeLogicAfterLoad() {
        return getFlag(PARAM_LOGICEXECUTEAFTERLOAD);
    }

    ////////////////////////////////
    // flags
    ////////////////////////////////
    private void initFlags() {
        // Both flags are read once, during init.
        initOneFlag(PARAM_CALCEXECUTEAFTERLOAD, DEFAULT_CALCEXECUTEAFTERLOAD);
        initOneFlag(PARAM_LOGICEXECUTEAFTERLOAD, DEFAULT_LOGICEXECUTEAFTERLOAD);
    }

    private final HashMap<String, Boolean> flagcache = new HashMap<>();

    /**
     * Flag names that were never initialised count as true.
     */
    public boolean getFlag(String flagname) {
        Boolean flagobj = (Boolean) flagcache.get(flagname);
        if (flagobj!=null) return flagobj;
        return true;
    }

    private void initOneFlag(String flagname, String defaultvalue) {
        // The world extra data constant is consulted only when the system parameter lookup returns
        // null.
        String param = getManager().getSystem().getParameter(flagname, defaultvalue);
        if (param==null
           	&&worldData.getExtraData()!=null
           	&&worldData.getExtraData().existConstant(flagname)) {
            logger.error("Constant on world deprecated. Use configurator parameter instead: {}", flagname);
            param = worldData.getExtraData().getConstantValue(flagname);
        }

        // Boolean.valueOf yields true only for "true" in any letter case; any other text, or null,
        // gives false.
        Boolean value = Boolean.valueOf(param);
        flagcache.put(flagname, value);
    }

    ////////////////////////////////
    // measurements
    ////////////////////////////////
    @Override
    public void addMeasurement(Measurement m) {
        synchronized(measurements) {
            measurements.add(m);
        }
    }

    @Override
    public List<Measurement> getMeasurements() {
        // Invalid measurements are pruned each time the list is read, and the list itself is
        // returned, not a copy.
        synchronized(measurements) {
            deleteIllegalMeasurements();
        }
        return measurements;
    }

    /**
     * Each measurement whose from or to selection no longer resolves is invalidated and removed in
     * place through the iterator.
     */
    private void deleteIllegalMeasurements() {
        Iterator<Measurement> iterator = measurements.iterator();
        while(iterator.hasNext()) {
            Measurement m = iterator.next();
            if(!measurementComponentsExits(m.getFromSelection(), m.getToSelection())) {
                m.invalidate();
                logger.info("An existing measurement is no longer valid. Removing.");
                iterator.remove();
            }
        }
    }

    private boolean measurementComponentsExits(MeasurementPointSelection from,
        MeasurementPointSelection to) {
        return measurementComponentExist(from) && measurementComponentExist(to);
    }

    private boolean measurementComponentExist(MeasurementPointSelection selection) {
        // Resolves the component by id in groupall, then follows the selection's role path from
        // it; a miss at either step makes the measurement invalid.
        Component component = getComponent(selection.getComponent().getId());

        if(component == null)
            return false;

        ComponentState pathComponent = (ComponentState)((ComponentState)component).
            navigateRolePath(selection.getPath().getId());

        if(pathComponent == null)
            return false;

        return true;
    }

    @Override
    public void deleteMeasurement(Measurement measurement) {
        if (measurement == null) {
            logger.warn("measurement is null");
            return;
        }

        // Invalidated even when it is not in the list; a missing entry is only logged.
        measurement.invalidate();
        synchronized(measurements) {
            boolean removed = measurements.remove(measurement);
            if (!removed) {
                logger.warn("Could not delete: {}", measurement);
            }
        }
    }

    public SensorController getSensorController() {
        return motionManager.getSensorController();
    }

    //////////////////////////////////
    // ComponentIdHandling
    //////////////////////////////////

    @Override
    public List<BaseComponent> getAllGenericComponents() {
        // A set removes duplicates among components, groups and the world component; the order of
        // the result is unspecified.
        Set<BaseComponent> allComponents = new HashSet<>();
        allComponents.addAll(getAllComponents());
        allComponents.addAll(getAllGroups());
        allComponents.add(getWorldComponent());
        return new ArrayList<>(allComponents);
    }

    @Override
    public Collection<String> getAllGenericComponentIDs() {
        Collection<BaseComponent> components = getAllGenericComponents();
        return SelectableUtils.toStringCollection(components);
    }

    @Override
    public List<BaseComponent> resolveComponents(Collection<String> list) {
        // Each id is tried as a component, then as a group, then as the exact text world. Ids that
        // do not resolve are logged and skipped, so the result can be shorter than the input.
        List<BaseComponent> result = new ArrayList<>(list.size());
        for (String compid : list) {
            BaseComponent comp = getComponent(compid);
            if (comp==null) comp = getGroup(compid);
            if(comp==null&&compid.equals("world"))
                comp=(BaseComponent)getWorldComponent();
            if(comp==null) {
                logger.error("resolveComponents - component '{}' not found", compid);
                continue;
            }
            result.add(comp);
        }
        return result;
    }

    //////////////////////////////////
    // TypicalHandling
    //////////////////////////////////

    public TypicalController getTypicalController() {
        return this.typicalController;
    }

    public void activateAllDropPoints(DropObject<ComponentState> dropobject) {
        // Works on the selectable list, which also holds subsystem components admitted as
        // selectable, rather than on groupall.
        for(Component comp : getSelectableComponents()) {
            ((ComponentState)comp).activateDropPoints(dropobject);
        }
    }

    public void deactivateAllDropPoints() {
        for(Component comp : getSelectableComponents()) {
            ((ComponentState)comp).deactivateDropPoints();
        }
    }

    public SubSystemManager getSubSystemManager() {
        return subsystemManager;
    }

}// WORLD
