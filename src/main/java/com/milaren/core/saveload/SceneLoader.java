package com.milaren.core.saveload;

import com.milaren.core.ComponentGroup;
import com.milaren.core.ComponentState;
import com.milaren.core.SystemComponent;
import com.milaren.core.World;
import com.milaren.core.WorldComponent;
import com.milaren.core.api.Component;
import com.milaren.core.api.Role;
import com.milaren.core.api.StateHolder;
import com.milaren.core.api.StateValue;
import com.milaren.core.connection.Connection;
import com.milaren.core.connection.ConnectionFactory;
import com.milaren.core.connection.plug.Plug;
import com.milaren.core.constants.ControlType;
import com.milaren.core.datasource.DataSourceKey;
import com.milaren.core.datasource.DataSourceManager;
import com.milaren.core.datasource.EditPersistShadowColumn;
import com.milaren.core.datasource.ShadowColumn;
import com.milaren.core.messagesystem.Message;
import com.milaren.core.messagesystem.MessageCollection;
import com.milaren.core.messagesystem.StdMessage;
import com.milaren.core.messagesystem.StdMessageCollection;
import com.milaren.core.proto.ConstraintSetData;
import com.milaren.core.proto.DataSourceData;
import com.milaren.core.saveload.clipboard.SLClip;
import com.milaren.core.saveload.loadmessagesystem.LMVarNotPresentInPM;
import com.milaren.core.state.BaseVar;
import com.milaren.core.state.RoleVar;
import com.milaren.core.state.RuleSystem;
import com.milaren.core.state.RuleSystemHandle;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVector;
import com.milaren.core.state.ValueStatus;
import com.milaren.core.state.calculation.CalcController;
import com.milaren.core.state.calculation.Calculation;
import com.milaren.core.state.measurement.ComponentElement;
import com.milaren.core.state.measurement.Measurement;
import com.milaren.core.state.measurement.MeasurementPointSelection;
import com.milaren.core.state.measurement.OrientationElement;
import com.milaren.core.state.measurement.PathElement;
import com.milaren.core.state.measurement.PlaneElement;
import com.milaren.core.state.measurement.PointElement;
import com.milaren.core.state.measurement.plane.MeasurementPlane;
import com.milaren.core.state.measurement.plane.MeasurementPlaneHelper;
import com.milaren.core.state.measurement.plane.MeasurementPlaneSelection;
import com.milaren.core.system.CustomDataHandler;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.CoordSys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.milaren.util.debug.DebugController.DEV;
import static com.milaren.util.debug.DebugController.MARK;
import static com.milaren.util.debug.DebugController.NOTE;
import static com.milaren.util.debug.DebugController.SUBIN;
import static com.milaren.util.debug.DebugController.SUBOUT;
import static com.milaren.util.debug.DebugController.TEST;

/**
 * This is the SceneLoader, it is responsible for loading all the information from a saved configuration into the
 * world. The order in which things (components,groups,measurements,shadowcolumns,etc..) are loaded into the world is
 * important for correct functioning of the model.
 * <p/>
 * The world has to be almost empty when starting the SceneLoader.
 * <p/>
 * Some work is postponed until all the root components are loaded:
 * <ul>
 * <li>postponedMobileComponents: components with free mobility, they are placed as the last thing.</li>
 * <li>postponedMobileConnections: role variables that are connected once all components have been created.</li>
 * <li>postponedConnectionVars and postponedTypicalVars: variables that are set after the connections have been
 * reestablished and the typicals have been loaded.</li>
 * </ul>
 */
public class SceneLoader {

    private static final Logger logger = LoggerFactory.getLogger(SceneLoader.class.getName());

    /**
     * Controls whether typical id vars are postponed in setSimpleVar.
     */
    public static final boolean TEST_TRANSIENTHACK_ENABLED = true;

    private final CustomDataHandler customDataHandler;
    private final World world;
    private final MessageCollection messageLog;
    private final LoadCopyExceptionsChecker loadCopyExceptionsChecker;
    private SLConfiguration slConfiguration;

    /**
     * These lists belong to the loader instance and fill up during a load. They are not cleared
     * anywhere in this class.
     */
    private final List<ComponentLoadPair> postponedMobileComponents = new ArrayList<ComponentLoadPair>();
    private final List<RoleVarLoadPair> postponedMobileConnections = new ArrayList<RoleVarLoadPair>();
    private final List<PostponedVar> postponedConnectionVars = new ArrayList<PostponedVar>();
    private final List<PostponedVar> postponedTypicalVars = new ArrayList<PostponedVar>();

    public SceneLoader(World world) {
        // No custom data handler, a fresh message collection, and load/copy exceptions not
        // skipped.
        this(null, world, new StdMessageCollection(), false);
    }

    /**
     * Constructor.
     *
     * @param customDataHandler a handler that may or may not be null.
     * @param world             the world to load the data into
     * @param messageCollection a message collection to storing problems when loading
     */
    public SceneLoader(CustomDataHandler customDataHandler, World world, MessageCollection messageCollection,
                       boolean skipLoadcopyExceptions) {
        this.customDataHandler = customDataHandler;
        this.world = world;
        this.messageLog = messageCollection;
        // The world must be non-null here. The checker is built from the world's model and the
        // skip flag.
        loadCopyExceptionsChecker = new LoadCopyExceptionsChecker(skipLoadcopyExceptions, world.getDatamgr().getModel());
    }

    /**
     * Loads the permanent objects informations according to the scene.
     *
     * @param scene the configuration serializable scene
     */
    void load(SLConfiguration scene) {
        setConfiguration(scene);
        load();
    }

    private void setConfiguration(SLConfiguration scene) {
        this.slConfiguration = scene;
    }

    private void load() {
        logger.debug(SUBIN, "Loading scene");
        // Geometry stays disabled until postLoad, after the mobile components have been placed.
        // loadClip and loadSubsystem do not call preLoad or postLoad.
        preLoad();
        loadCustomFields(slConfiguration.getCustomData());
        loadWorld(world.getWorldComponent());
        loadSystem(world.getSystemComponent());
        // Groups are only looked up, never created, so their state is set before any component is
        // loaded.
        loadAllGroups();     // Should be loaded before components
        loadAllComponents(slConfiguration.getOrderedComponents());
        loadAllSubSystems(slConfiguration.getSubSystems());

        // Measurements look up components by id, so they run after all components exist.
        loadAllMeasurements();
        loadAllShadowColumns();
        // Runs after all components are created. Integer.parseInt throws on a non-numeric max
        // number, which aborts the rest of the load, including postLoad.
        setWorldMaxNumber(slConfiguration.getSceneInfo());
        postLoad();
        logger.debug(SUBOUT, "scene loaded.");
    }

    /**
     * Loads the clip into the world given. The renumbering and all checks are assumed to have been done before trying
     * this. This method simply takes the number supplied as the offset for the components to load.
     *
     * @param clip       the clip to load
     * @param nextIndex the offset for component numbering
     */
    public void loadClip(SLClip clip, int nextIndex) {
        logger.info(SUBIN, "Starting to load clip");

        // With nextIndex 10 and a clip maximum of 3, offset is 9 and the unique number counter
        // below is started at 13.
        int offset = nextIndex - 1;
        Collection<SLComponent> slComponents = clip.renumber(offset);
        // A count mismatch is only logged. The load goes on with whatever renumber returned.
        if (slComponents.size() != clip.getMaxComponentNumber()) {
            logger.error("DEV - Inconsistent componentnumbering on the clipboard. May not be a problem. Please contact " +
                    "Acme Support Team with model details");
        }

        world.startUniqueNumber(nextIndex + clip.getMaxComponentNumber());

        // Ugly : this should be removed such that I can create an empty SLConfiguration
        slConfiguration = new SLConfiguration(null, null, null, null, null, null, slComponents, null, null, null);
        setConfiguration(slConfiguration);
        loadAllComponents(slComponents);

        logger.info(SUBOUT, "Done loading clip");
    }

    /**
     * Loads the subsystem into the world given. The renumbering and all checks are assumed to have been done before
     * trying this.
     *
     * @param components  the components of the subsystem to load
     * @param subsystemId the id of the subsystem the components belong to
     * @return the rootcomponent state of the subsystem
     */
    public ComponentState loadSubsystem(Collection<SLComponent> components, String subsystemId) {
        logger.info(SUBIN, "Starting to load subsystem");

        // Ugly : this should be removed such that I can create an empty SLConfiguration
        slConfiguration = new SLConfiguration(null, null, null, null, null, null,
                components, null, null, null);
        setConfiguration(slConfiguration);
        ComponentState ssRoot = loadAllSubsystemComponents(components, subsystemId);

        logger.info(SUBOUT, "Done loading subsystem");
        return ssRoot;
    }

    private ComponentState loadAllSubsystemComponents(Collection<SLComponent> slComponents, String subsystemId) {
        logger.debug(SUBIN, "Loading subsystem components");
        List<SLComponent> rootComponents = filterRootComponents(slComponents);
        if (rootComponents.isEmpty()) {
            logger.error("Found no root component when loading subsystem components - aborting load.");
            logger.debug(SUBOUT, "Failed loading subsystem components");
            return null;
        }
        // Only the first root is loaded. Any further roots are reported but not created.
        if (rootComponents.size() > 1) {
            logger.error("Found more root components when loading subsystem components - {} root components found.",
                    rootComponents.size());
        }

        List<ComponentLoadPair> loadRuleSystemsFor = new ArrayList<ComponentLoadPair>();
        ComponentState ssRoot = loadComponentTree(rootComponents.get(0), loadRuleSystemsFor, subsystemId);
        connectPostponedConnections();

        loadRuleSystems(loadRuleSystemsFor);
        setPostponedVars();
        logger.debug(SUBOUT, "Loaded subsystem components");
        return ssRoot;
    }


    private void setWorldMaxNumber(SLSceneInfo sceneInfo) {
        // Without scene info the unique number counter is left as it was.
        if (sceneInfo == null) {
            logger.error("No scene info in loaded file!!");
            return;
        }
        logger.trace(MARK, "Setting unique nr in world to: {}", sceneInfo.getMaxNr());
        world.startUniqueNumber(Integer.parseInt(sceneInfo.getMaxNr()));
    }

    private void preLoad() {
        world.disableGeometry();
        world.preLoad();
    }

    private void loadCustomFields(SLCustomFields slcf) {
        // Custom fields are skipped when either the saved fields or the handler is missing. The
        // one-argument constructor always passes a null handler.
        if (slcf == null || customDataHandler == null) {
            return;
        }
        // Clears the handler before the saved fields are fed in, and reasserts launch data only
        // after all of them are loaded.
        customDataHandler.resetLoadedData();
        Iterator loadedfields = slcf.getAllFieldIDs();
        while (loadedfields.hasNext()) {
            String key = (String) loadedfields.next();
            String value = slcf.getCustomField(key);
            customDataHandler.loadField(key, value);
        }
        customDataHandler.reassertLaunchData();
    }


    public void postLoad() {
        world.postLoad();
        placePostponedMobileComponents();
        world.enableGeometry();
    }

    private void loadWorld(WorldComponent worldComponent) {
        logger.debug(SUBIN, "loadWorld");
        // The configuration must contain world data; there is no null check here, unlike for the
        // system data.
        setStandardVariables(worldComponent.getStateVector(), slConfiguration.getWorldData().getSLStateVars());
        logger.debug(SUBOUT, "loadWorld");
    }

    private void loadSystem(SystemComponent system) {
        if (system == null) {
            return;
        }
        SLStateHolder systemData = slConfiguration.getSystemData();
        if (systemData == null) {
            return;
        }
        logger.debug(SUBIN, "loadSystem");
        setStandardVariables(system.getStateVector(), systemData.getSLStateVars());
        logger.debug(SUBOUT, "loadSystem");
    }

    private void loadAllGroups() {
        logger.debug(SUBIN, "Loading all groups");
        for (SLGroup slgroup : slConfiguration.getGroups()) {
            logger.trace(MARK, "loading group {}", slgroup.getID());

            // only implemented to load already defined groups.
            ComponentGroup group = world.getGroup(slgroup.getID());
            if (group != null) {
                StateVector sv = group.getStateVector();
                setStandardVariables(sv, slgroup.getSLStateVars());
            } else {
                // Unknown group ids are logged and skipped; the load continues.
                logger.error("only implemented to load pre-defined groups : {}", slgroup.getID());
            }
        }
        logger.debug(SUBOUT, "Loaded all groups");
    }

    private void loadAllMeasurements() {
        MeasurementPlaneHelper planeHelper = new MeasurementPlaneHelper(world);
        for (SLMeasurement each : slConfiguration.getMeasurements()) {

            // measurementpoint from
            String fromComponentId = each.getFromComponent();
            String fromPathId = each.getFromPath();
            String fromPointId = each.getFromPoint();
            Component fromComponent = world.getComponent(fromComponentId);
            ComponentElement fromComponentElement = new ComponentElement(fromComponent);
            PathElement fromPathElement = new PathElement(fromPathId);
            PointElement fromPointElement = new PointElement(fromPointId);
            MeasurementPointSelection fromSelection = new MeasurementPointSelection(fromComponentElement, fromPathElement,
                    fromPointElement);

            // measurementpoint to
            String toComponentId = each.getToComponent();
            String toPathId = each.getToPath();
            String toPointId = each.getToPoint();
            Component toComponent = world.getComponent(toComponentId);
            ComponentElement toComponentElement = new ComponentElement(toComponent);
            PathElement toPathElement = new PathElement(toPathId);
            PointElement toPointElement = new PointElement(toPointId);
            MeasurementPointSelection toSelection = new MeasurementPointSelection(toComponentElement, toPathElement,
                    toPointElement);

            // measurementplane
            String planeId = each.getPlane();
            String orientation = each.getOrientation();
            // A missing or unparsable orientation or offset throws here and aborts the rest of the
            // load.
            OrientationElement orientationElement = OrientationElement.valueOf(orientation);
            Double offset = Double.valueOf(each.getOffset());
            MeasurementPlane plane = planeHelper.getPlane(new PlaneElement(planeId));
            MeasurementPlaneSelection planeSelection = new MeasurementPlaneSelection(plane, orientationElement, offset);

            Measurement measurement = new Measurement(fromSelection, toSelection, planeSelection, each.getGroups());
            world.addMeasurement(measurement);
        }
    }

    private void loadAllShadowColumns() {
        Map<DataSourceKey, List<ShadowColumn>> result = new HashMap<DataSourceKey, List<ShadowColumn>>();
        DataSourceManager dataSourceManager = world.getManager().getDataSourceManager();

        List<SLDataSource> slShadowColumns = slConfiguration.getShadowcolumns();
        for (SLDataSource slDataSources : slShadowColumns) {
            DataSourceKey savedKey = slDataSources.getKey();
            // fetch the model columns
            DataSourceData modelDataSource = dataSourceManager.getModelDataSource(savedKey);
            if (modelDataSource == null) {
                String msg = "Shadow columns did not match the model anymore.\nEither datasource id or parameters has " +
                        "changed and no longer match: " + savedKey;
                Message error = new StdMessage("Value difference", msg, Message.Levels.ERROR);
                messageLog.add(error);
                continue;
            }
            List<ShadowColumn> loadedShadowColumns = slDataSources.getShadowColumns();
            List<ShadowColumn> shadowColumns = removeShadowColumnsNoLongerInModel(loadedShadowColumns,
                    modelDataSource.shadowColumns);
            // Keys whose shadow columns were all removed are left out. setShadowData is called
            // even when the map is empty.
            if (!shadowColumns.isEmpty()) { //the only entries in the result is the ok keys
                result.put(savedKey, shadowColumns);
            }
        }
        dataSourceManager.setShadowData(result);
    }

    private void loadAllSubSystems(Collection<SLSubSystem> slSubSystems) {
        for (SLSubSystem slSubSystem : slSubSystems) {
            world.getSubSystemManager().updateFromLoad(slSubSystem);
        }
    }

    private List<ShadowColumn> removeShadowColumnsNoLongerInModel(List<ShadowColumn> loaded,
                                                                  List<DataSourceData.ShadowColumnData> modelList) {
        Set<ShadowColumn> removed = new HashSet<ShadowColumn>();
        for (ShadowColumn sc : loaded) {
            // A loaded column matches the model only when id, persist type, key column and value
            // column are all equal. The type comes from the subclass: EditPersistShadowColumn
            // gives EDITPERSIST, anything else ACCESSPERSIST.
            DataSourceData.ShadowColumnType type = sc instanceof EditPersistShadowColumn
                    ? DataSourceData.ShadowColumnType.EDITPERSIST : DataSourceData.ShadowColumnType.ACCESSPERSIST;
            DataSourceData.ShadowColumnData scd = new DataSourceData.ShadowColumnData(sc.id, type, sc.keyColumn,
                    sc.valueColumn);
            if (!modelList.contains(scd))
                removed.add(sc);
        }
        if (removed.isEmpty()) {
            // When nothing was removed the loaded list itself is returned, not a copy.
            return loaded;
        }

        for (ShadowColumn sc : removed) {
            String msg = "Loaded shadow column was removed from model: " + sc.id;
            Message error = new StdMessage("Value difference", msg, Message.Levels.ERROR);
            messageLog.add(error);
        }

        List<ShadowColumn> reduced = new ArrayList<ShadowColumn>(loaded);
        reduced.removeAll(removed);
        return reduced;
    }

    private void loadAllComponents(Collection<SLComponent> slComponents) {
        logger.debug(SUBIN, "Loading all components");
        List<SLComponent> rootComponents = filterRootComponents(slComponents);
        List<ComponentLoadPair> loadRuleSystemsFor = new ArrayList<ComponentLoadPair>();
        for (SLComponent each : rootComponents) {
            loadComponentTree(each, loadRuleSystemsFor, null);
        }

        // Order matters. Connections are made only after every tree is created, because a
        // postponed role may point into another tree. Rulesystems and postponed vars follow once
        // the connections exist.
        connectPostponedConnections();

        loadRuleSystems(loadRuleSystemsFor);
        setPostponedVars();
        logger.debug(SUBOUT, "Loaded all components");
    }

    private List<SLComponent> filterRootComponents(Collection<SLComponent> orderedComponents) {
        List<SLComponent> result = new ArrayList<SLComponent>();
        for (SLComponent each : orderedComponents) {
            if (each.isRoot()) {
                result.add(each);
            }
        }
        return result;
    }



    private ComponentState loadComponentTree(SLComponent rootComponent, List<ComponentLoadPair> loadRuleSystemsFor,
                                             String subsystemId) {
        logger.debug(SUBIN, "Loading component-tree with root={}", rootComponent.getID());

        // create the actual component
        ComponentState  sh        = insertRootComponent(rootComponent);
        // this should not happen
        if (sh == null) {
            Message error = new StdMessage("Saved component not present in the loaded configuration", "The " + "Component '" +
                    rootComponent.getID() + "' of type '" + rootComponent.getTypeID() + "' is not present in the product " +
                    "model", Message.Levels.ERROR);
            messageLog.add(error);
            logger.debug(SUBOUT, "failed loading component-tree with root : {}", rootComponent.getID());
            return null;
        }
        // register it in the world
        world.adminComponent(sh, subsystemId);
        if(subsystemId == null){
            // the root is placed here only when it is not loaded as part of a subsystem
            world.loadRootComponent(sh, rootComponent.getCoords());
        }

        // set all the data in the vars
        setStandardVariables(sh.getStateVector(), rootComponent.getSLStateVars());

        // Use the descendantQueue to get all the descendants loaded
        Queue<ComponentLoadPair> descendantQueue = new ConcurrentLinkedQueue<ComponentLoadPair>();


        ComponentLoadPair pair = new ComponentLoadPair(rootComponent, sh);
        descendantQueue.add(pair);
        // The root is added so its own rulesystems are loaded too, not just those of its
        // descendants.
        loadRuleSystemsFor.add(pair);

        // Breadth-first walk: each polled component creates its master-role children, and these
        // are queued in turn. poll returns null once the queue is empty.
        while ((pair = descendantQueue.poll()) != null) {
            SLComponent slComponent = pair.getSlData();
            ComponentState component = pair.getComponent();
            StateVector stateVector = component.getStateVector();
            insertDescendantTree(slComponent, stateVector, descendantQueue, loadRuleSystemsFor);
            // non-master role variables are connected later, once all components exist
            postponedMobileConnections.addAll(gatherPotentialPostponedConnections(slComponent, component));

            // 'None' role values are set after the master roles of this component have been
            // handled.
            loadRolevarsNone(slComponent, stateVector);
        }

        logger.debug(SUBOUT, "Succesfully loaded component-tree with root={}", sh);
        return sh;
    }

    /**
     * creates the root component of a componentTree from the saved data.
     *
     * @param rootComponent the component which should be created
     * @return the component, or null if it could not be created
     */
    private ComponentState insertRootComponent(SLComponent rootComponent) {
        try {
            // Any exception during creation is logged and turned into a null return.
            ComponentState cm = world.createLoadedComponent(rootComponent.getTypeID(), rootComponent.getObjectNr());
            return cm;
        } catch (Exception e) {
            logger.error("unexpected problem with " + rootComponent.getID(), e);
            return null;
        }
    }

    /**
     * creates and connects the components referenced by the master roles of the given component.
     *
     * @param slComponent        the slComponent which is loaded from file
     * @param stateVector        the state vector stored by the component. This is used for retrieving the non loaded
     *                           vars
     * @param descendantsQueue   is a queue where the created descendants will be put, so their own descendants get
     *                           loaded as well
     * @param loadRuleSystemsFor the list of created components whose rulesystems are loaded later
     */
    private void insertDescendantTree(SLComponent slComponent, StateVector stateVector, Queue<ComponentLoadPair>
            descendantsQueue, List<ComponentLoadPair> loadRuleSystemsFor) {
        Collection<SLComponentVar> masterComponentVars = getMasterComponentVars(slComponent);
        // Only vars that exist on the component and are role variables pass the filter, so the
        // RoleVar cast below holds.
        Collection<SLComponentVar> legalMasterComponentVars = filterIllegalVars(masterComponentVars, stateVector);
        logger.debug(SUBIN, "Loading all master roles on component={}", stateVector.getHolder());

        for (SLComponentVar slrole : legalMasterComponentVars) {
            String roleid = slrole.getID();
            RoleVar compVar = (RoleVar) stateVector.getVar(roleid);
            try {
                ComponentLoadPair data = setComponentVar(slrole, compVar);
                if (data != null) {
                    descendantsQueue.add(data);
                    loadRuleSystemsFor.add(data);
                }
            } catch (Exception ex) {
                logger.error("insertDescendantTree : " + slComponent.getID(), ex);
            }
        }
        logger.debug(SUBOUT, "Loaded all master roles on component={}", stateVector.getHolder());
    }

    private Collection<SLComponentVar> filterIllegalVars(Collection<SLComponentVar> componentVars, StateVector stateVector) {
        Collection<SLComponentVar> result = new ArrayList<SLComponentVar>();
        for (SLComponentVar slrole : componentVars) {
            String roleid = slrole.getID();
            if (!stateVector.existVar(roleid)) {
                logger.error("insertDescendantTree on {} - Model-mismatch - Saved Role does not exist in the " + "model : {}", stateVector, roleid);
                continue;
            }
            BaseVar baseVar = stateVector.getVar(roleid);
            if (baseVar.getControlType() != ControlType.COMPONENT) {
                logger.error("insertDescendantTree on {} - Model-mismatch - Saved Role is not a rolevariable in " +
                        "this model : {}", stateVector, baseVar);
                continue;
            }
            result.add(slrole);
        }
        return result;
    }

    /**
     * gathers the saved role variables that are neither none, master nor fake, so they can be connected later.
     */
    private List<RoleVarLoadPair> gatherPotentialPostponedConnections(SLComponent slComponent, ComponentState component) {
        List<RoleVarLoadPair> result = new ArrayList<RoleVarLoadPair>();
        for (SLComponentVar slrole : slComponent.getSLComponentVars()) {
            // Only roles that are neither none, master nor fake are collected for later
            // connection.
            if (slrole.isNONE() || slrole.isMaster() || slrole.isFakeMe()) {
                continue;
            }
            result.add(new RoleVarLoadPair(slrole, component));
        }
        return result;
    }

    private void loadRolevarsNone(SLComponent slComponent, StateVector stateVector) {
        for (SLComponentVar slcv : slComponent.getSLComponentVars()) {
            if (!slcv.isNONE()){
                continue;
            }
            BaseVar baseVar = stateVector.getVar(slcv.getID());
            // Unlike the master path, a missing var is detected by a null lookup rather than
            // existVar.
            if (baseVar == null) {
                logger.error("loaded variable missing : '{}' on component '{}'", slcv.getID(), stateVector.getHolder());
                continue;
            }
            if (baseVar.getControlType() != ControlType.COMPONENT) {
                logger.error("insertChildComponents on {} - None-variable is not a ComponentVariable ('Role') : {}", stateVector, baseVar);
                continue;
            }
            RoleVar compVar = (RoleVar) baseVar;
            setComponentVarForNoneValues(compVar, slcv.getSetStatus());
        }
    }

    /**
     * gets all the master componentvariables from the slComponent and makes sure the componentvariables are added in
     * according to the old method of ordering the IOPairs and reference order.
     *
     * @param slComponent the saved component to get the master componentvariables from
     * @return the ordered list of slComponentVar
     */
    private Collection<SLComponentVar> getMasterComponentVars(SLComponent slComponent) {
        List<SLComponentVar> masters = new ArrayList<SLComponentVar>();
        List<IOPair> old = new ArrayList<IOPair>();
        boolean hasReference = false;
        for (SLComponentVar var : slComponent.getSLComponentVars()) {
            if (!var.isNONE() && var.isMaster()) {
                if (var.getReference() > 0) {
                    hasReference = true;
                    masters.add(var);
                } else {
                    String referenceOld = var.getValue();
                    // Old-style vars name the referenced component by its string id. If that
                    // component is missing, the var is skipped and only logged.
                    SLComponent slC = slConfiguration.getComponentOLD(referenceOld);
                    if (slC == null) {
                        logger.error("FATAL ERROR. Did not find : {} THIS SAVEFILE IS NOT CONSISTENT!", referenceOld);
                        continue;
                    }
                    int nr = slC.getObjectNr();
                    old.add(new IOPair(nr, var));
                }
            }
        }
        // Ordering rule: if any master var has a positive reference, only those vars are returned,
        // in saved order, and old-style vars without a reference are dropped. Only when none has a
        // reference are the old-style vars sorted by the object number of the component they name.
        // The order returned here is the order in which child components are created.
        if (hasReference) {
            return masters;
        }
        // Sorts ascending by object number: saved references to objects 7, 3 and 5 are loaded as
        // 3, 5, 7. Collections.sort is stable, so vars naming the same number keep their saved
        // order.
        Collections.sort(old);
        List<SLComponentVar> result = new ArrayList<SLComponentVar>(old.size());
        for (IOPair each : old) {
            result.add(each.getData());
        }
        return result;
    }


    /**
     * an internal class used solely for sorting componentvars in the old way.
     *
     */
    private static final class IOPair implements Comparable<IOPair> {

        private final int key;
        private final SLComponentVar data;

        public IOPair(int key, SLComponentVar data) {
            this.key = key;
            this.data = data;
        }

        public final SLComponentVar getData() {
            return data;
        }

        public int compareTo(IOPair o) {
            return key < o.key ? -1 : (key == o.key ? 0 : 1);
        }

    }





    /**
     * sets the saved variables on the state vector, skipping those listed in the load/copy exception table.
     *
     * @param state the state vector to set the variables on
     * @param vars  the saved variables
     */
    private void setStandardVariables(StateVector state, Collection<SLVar> vars) {
        // The exception table is checked for this state vector first, because skip is then asked
        // by var id alone.
        loadCopyExceptionsChecker.checkExceptionsFor(state);
        for (SLVar slVar : vars) {
            if (loadCopyExceptionsChecker.skip(slVar.getID())) {
                logger.trace(MARK, "Skipping var={} on {} because it is located in the exception table.",
                        slVar.getID(), state);
                continue;
            }
            setSimpleVar(state, slVar);
        }
    }

    public void correctVars(List<VarLoadPair> needsCorrection) {
        // An empty list returns at once. Each correction goes through setSimpleVar, so connection
        // and typical id vars are postponed again rather than set.
        if (needsCorrection.isEmpty()) {
            return;
        }

        logger.debug(SUBIN, "correctVars");


        for (VarLoadPair pair : needsCorrection) {
            SLVar slVar = pair.getSlData();
            StateVector stateVector = pair.getStateVector();
            logger.debug(NOTE, "taking correcting action on {}", slVar.getID());
            setSimpleVar(stateVector, slVar);
        }
        logger.debug(SUBOUT, "correctVars");
    }

    /**
     * retrieves the corresponding BaseVar to set, and loads the saved value and status into it. Connection and
     * typical id variables are postponed.
     *
     * @param statevector the state-vector
     * @param slVar       the saved var (loaded from file)
     */
    private void setSimpleVar(StateVector statevector, SLVar slVar) {
        String id = slVar.getID();

        // A var unknown to the model becomes a message in the log, not an exception.
        if (!statevector.existVar(id)) {
            Message error = new LMVarNotPresentInPM(slVar, statevector);
            messageLog.add(error);
            return;
        }
        BaseVar stateVar = statevector.getVar(id);

        // Connection vars are checked first, so a var matching both checks is postponed as a
        // connection var.
        if (isPostponedConnectionVar(stateVar, slVar)) {
            logger.trace(TEST, "found a variable with customtype 'mobilityconnection' so postponing");
            postponedConnectionVars.add(new PostponedVar(statevector.getHolder(), stateVar, slVar));
            return;
        }

        // While the flag is true, typical id vars wait until all typicals are loaded. With it
        // false they are loaded at once like any other var.
        if (TEST_TRANSIENTHACK_ENABLED && isTypicalIdVar(stateVar)) {
            logger.trace(TEST, "found a typicalid var. Postponing until we are sure the typicals have been " +
                    "loaded.");
            postponedTypicalVars.add(new PostponedVar(statevector.getHolder(), stateVar, slVar));
            return;
        }

        boolean flag = stateVar.loadValue(slVar.getValue(), slVar.getSetStatus(), messageLog);
        if (!flag) {
            logger.error("unsuccesful in setting variable : {}", stateVar);
        }
    }


    private static boolean isPostponedConnectionVar(BaseVar stateVar, SLVar slv) {
        // Both tests ignore case. The custom type string and the saved value must be non-null
        // here; isTypicalIdVar compares exactly and tolerates a null custom type.
        return (stateVar.getVarType() == StateConstants.VarType.CUSTOM &&
                stateVar.getData().varTypeCustom.equalsIgnoreCase("mobilityconnection") &&
                slv.getValue().equalsIgnoreCase("free"));
    }


    /**
     * Tests if the var is a custom var with the custom type typicalid.
     *
     * @param stateVar the stateVar to test
     * @return if the var is a typical id var or not
     */
    private static boolean isTypicalIdVar(BaseVar stateVar) {
        boolean isTypicalidvar = stateVar.getVarType() == StateConstants.VarType.CUSTOM &&
                "typicalid".equals(stateVar.getData().varTypeCustom);

        return isTypicalidvar;
    }


    /**
     * retrieves the corresponding ComponentVariable to set, and creates and sets the component which it may have saved.
     *
     * @param slcompvar the loaded componentvariable
     * @param compVar   the corresponding variable on the created and inserted component
     * @return the pair of saved data and created component, or null if the setting failed
     */
    private ComponentLoadPair setComponentVar(SLComponentVar slcompvar, RoleVar compVar) throws Exception {
        logger.debug(SUBIN, "Setting {} with {}", compVar, slcompvar.getValue());
        SLComponent newSLComp = null;
        // A positive reference uses the new numbering; anything else falls back to the old string
        // id held in the value.
        if (slcompvar.getReference() > 0) {
            newSLComp = slConfiguration.getComponent(slcompvar.getReference());
        } else {
            newSLComp = slConfiguration.getComponentOLD(slcompvar.getValue());
        }
        if (newSLComp == null) {
            logger.debug(SUBOUT, "unsuccesful in setting {}", compVar);
            logger.error("unsuccesful in setting : {}. Inconsistent saved configuration. Referenced component " +
                    "'{}' missing from the saved configuration", compVar, slcompvar.getReference());
            return null;
        }

        ComponentState newcomp = world.createLoadedComponent(newSLComp.getTypeID(), newSLComp.getObjectNr());
        // The child joins the same subsystem as the component that owns the role, so the holder
        // must be a ComponentState.
        world.adminComponent(newcomp, ((ComponentState) compVar.getHolder()).getSubSystem());
        // Free-mobility children are placed only in postLoad, at their saved coordinates.
        if ("free".equals(slcompvar.getMobility())) {
            postponedMobileComponents.add(new ComponentLoadPair(newSLComp, newcomp));
        }

        boolean valueLoaded = compVar.loadComponent(newcomp, slcompvar.getMPlug(), slcompvar.getSPlug(), slcompvar.getSetStatus());

        // set new component data into its vars
        setStandardVariables(newcomp.getStateVector(), newSLComp.getSLStateVars());
        if (valueLoaded) {
            logger.debug(SUBOUT, "succesfully set {}", compVar);
            ComponentLoadPair pair = new ComponentLoadPair(newSLComp, newcomp);
            return pair;
        }
        logger.debug(SUBOUT, "unsuccesful in setting {}", compVar);
        logger.error("unsuccesful in setting : {}", compVar);
        return null;
    }

    /**
     * loads 'none' values into componentvariables.
     *
     * @param compVar     the variable to load into
     * @param valuestatus the status to load with the value
     */
    private void setComponentVarForNoneValues(RoleVar compVar, ValueStatus valuestatus) {
        boolean valueLoaded = compVar.loadValue(StateValue.NONE.getID(), valuestatus, messageLog);
        if (!valueLoaded) {
            logger.error("unsuccesful in setting : {}", compVar);
        }
    }


    private void loadRuleSystems(List<ComponentLoadPair> slComponentAndStateVectorList) {
        for (ComponentLoadPair pair : slComponentAndStateVectorList) {
            loadRulesystems(pair.getSlData(), pair.getComponent().getStateVector());
        }
    }


    private void loadRulesystems(SLComponent slComponent, StateVector statevector) {
        for (SLRuleSystem slRulesystem : slComponent.getSLRuleSystems()) {
            String slRuleSystemId = slRulesystem.getID();
            RuleSystem rulesystem = null;
            for (RuleSystemHandle rsh : statevector.getRuleSystemHandles()) {
                RuleSystem rs = rsh.getRuleSystem();
                // No break: if several handles share the id, the last one wins.
                if (rs.getID().equals(slRuleSystemId)) {
                    rulesystem = rs;
                }
            }
            // rule type 3 is an external calculation
            if (rulesystem == null || rulesystem.getRuleType() != ConstraintSetData.RULE_CALCULATION) {
                Message error = new StdMessage("Missing rulesystem", "The savefile contains the rulesystem '" + slRuleSystemId + "' which is not present in the configuration", Message.Levels.ERROR);
                messageLog.add(error);
            } else {
                // A calculation rulesystem is taken to be a CalcController. Only calculations that
                // implement SaveLoadAble receive the saved tag.
                Calculation calculation = ((CalcController) rulesystem).getCalculation();
                if (!(calculation instanceof SaveLoadAble)) {
                    Message error = new StdMessage("Missing rulesystem", "The savefile contains the rulesystem '" + slRuleSystemId + "' but the rulesystem is not save/loadable", Message.Levels.ERROR);
                    messageLog.add(error);
                } else {
                    logger.trace(MARK, "loading external calculation '{}'", slComponent.getID());
                    ((SaveLoadAble) calculation).loadTag(slRulesystem.toTag());
                }
            }
        }
    }

    /**
     * After all the components are loaded, the postponed mobile components are placed at their saved coordinates.
     */
    private void placePostponedMobileComponents() {
        // Runs from postLoad, after world.postLoad and before geometry is enabled again. The saved
        // coordinates must be present.
        for (ComponentLoadPair pair : postponedMobileComponents) {
            SLComponent slComponent = pair.getSlData();
            ComponentState component = pair.getComponent();
            CoordSys coords = slComponent.getCoords();
            component.getMover().place(coords.getPosition(), coords.getRotation());
        }
    }

    private void setPostponedVars() {
        logger.trace(TEST, " found postponed connection variables");

        // order is important!
        for (PostponedVar each : postponedTypicalVars) {
            setPostponedTypicalVar(each);
        }

        for (PostponedVar each : postponedConnectionVars) {
            setPostponedConnectionVar(each);
        }
    }


    /**
     * loads the saved value into a postponed typical id variable, unless it is already set.
     *
     * @param pcsv the postponed var
     */
    private void setPostponedTypicalVar(PostponedVar pcsv) {
        BaseVar typicalvar = pcsv.baseVar;
        StateHolder holder = pcsv.holder;
        SLVar slvar = pcsv.varData;


        // When the value id already equals the saved value, nothing is loaded, so the saved set
        // status is not applied either. The current value must be non-null.
        if (typicalvar.getValue().getID().equals(slvar.getValue())) {
            logger.trace(DebugController.TEST, "Tried to set variable: {}.{} - The value is already set. Do " +
                    "nothing.", holder.getID(), typicalvar);
        } else {
            if (!typicalvar.loadValue(slvar.getValue(), slvar.getSetStatus(), messageLog)) {
                logger.error("something went wrong when trying to set variable");
            }
        }
    }

    /**
     * validates if the rolevar supposedly connected to the baseVar is still connected.
     *
     * @param pcsv the postponed var
     */
    private void setPostponedConnectionVar(PostponedVar pcsv) {
        BaseVar connectionvar = pcsv.baseVar;
        StateHolder holder = pcsv.holder;
        SLVar slvar = pcsv.varData;
        // The connection var names its role through refvar. The value can only be loaded while
        // that role's connection is connected; otherwise it is dropped.
        RoleVar cvar = (RoleVar) holder.getStateVector().getRole(connectionvar.getData().refvar);

        if (cvar == null) {
            logger.error("The associated rolevar '{}' not found in this model. Unable to load : {}",
                    connectionvar.getData().refvar, connectionvar);
            return;
        }
        Connection con = cvar.getConnection();
        if (con == null || !con.isConnected()) {
            logger.error("the connection between " + holder + " and ... has not been reestablished, " + "so unable to load variable : " + connectionvar);
            return; // shouldn't happen
        } else if (connectionvar.getValue().getID().equals(slvar.getValue())) {
            logger.trace(TEST, "Tried to set variable: {}.{} - The value is already set. Do nothing.", holder.getID(), connectionvar);
        } else {
            if (!connectionvar.loadValue(slvar.getValue(), slvar.getSetStatus(), messageLog)) {
                logger.error("something went wrong when trying to set variable");
            }
        }
    }

    private void connectPostponedConnections() {
        for (RoleVarLoadPair pair : postponedMobileConnections) {
            SLComponentVar slRole = pair.getSlData();
            ComponentState owner = pair.getComponent();
            StateVector stateVector = owner.getStateVector();
            Role roleVar = stateVector.getRole(slRole.getID());

            if (roleVar == null) {
                logger.error("Saved role '{}' does not exist in the model on {}", slRole.getID(), owner);
                continue;
            }
            // A role that already has a component value was connected from the other side and is
            // skipped, so each connection is made once.
            if (null == roleVar.getComponentValue()) {
                logger.debug(SUBIN, "Connecting '{}' with postponed '{}'", owner, slRole);
                // A non-free saved role is reported but still connected.
                if (!"free".equals(slRole.getMobility())) {
                    logger.error(DEV, "Found a postponed connection for role {} on owner {} " +
                            "with a saved rolevar that is not free?", roleVar, owner);
                }
                connectPostponedConnection(owner, slRole);
                ((RoleVar) roleVar).loadValueStatus(slRole.getSetStatus());
                logger.debug(SUBOUT, "Connected '{}' with postponed '{}'", owner, slRole);
            } // otherwise it was already connected from the other side

        }
    }

    private boolean connectPostponedConnection(ComponentState comp1, SLComponentVar slRole) {
        int reference = slRole.getReference();
        // A zero reference marks an old-style save, where the peer is found by its string id.
        if (reference == 0) {
            return connectMobilityFreeConnectionOld(comp1, slRole);
        } else {
            ComponentState comp2 = (ComponentState) world.getComponent(reference);
            if (comp2 == null) {
                logger.error("Component was not found for " + reference + ", variable " + slRole.getID());
                return false;
            }

            Connection con = loadConnection(comp1, comp2, slRole);
            // A failure, whether a null connection or connect() returning false, is logged and
            // reported as false.
            if (con != null && con.connect()) {
                return true;
            }
            logger.error("something went wrong while attempting to connect {} and {}", comp1, comp2);
            return false;
        }
    }

    private Connection loadConnection(ComponentState c1, ComponentState c2, SLComponentVar slRole) {

        String r1Id = slRole.getID();
        // The role and master plug come from the first component and the slave plug from the
        // second. Any of them missing gives null and no connection.
        RoleVar r1 = (RoleVar) c1.getStateVector().getRole(r1Id);
        if (r1 == null) {
            logger.error("Incompatible saved roleid : '{}' on {}", r1Id, c1);
            return null;
        }

        String p1Id = slRole.getMPlug();
        if (p1Id == null) {
            logger.error(DEV, "Incompatible saved masterplug (null) : '{}' on {}", r1, c1);
            return null;
        }
        Plug p1 = c1.getPlugger().getPlug(p1Id);
        if (p1 == null) {
            logger.error("Incompatible saved masterplug : '{}' on {}", p1Id, c1);
            return null;
        }

        String p2Id = slRole.getSPlug();
        if (p2Id == null) {
            logger.error(DEV, "Incompatible saved slaveplug (null) : '{}' on {}", r1, c1);
            return null;
        }

        Plug p2 = c2.getPlugger().getPlug(p2Id);
        if (p2 == null) {
            logger.error("Incompatible saved slaveplug : '{}' on {}", p2Id, c2);
            return null;
        }

        try {
            // Exceptions from the factory are logged and turned into null.
            return new ConnectionFactory().load(c1, c2, r1, p1, p2, slRole.getMobility());
        } catch (Exception e) {
            logger.error("Could not load connection", e);
            return null;
        }
    }

    private boolean connectMobilityFreeConnectionOld(ComponentState comp1, SLComponentVar slComponentVar) {
        String referenceOld = slComponentVar.getValue();
        ComponentState comp2 = (ComponentState) world.getComponent(referenceOld);
        if (comp2 == null) {
            logger.error("Component was not found for " + referenceOld + ", variable " + slComponentVar.getID());
            return false;
        }
        Connection con = loadConnection(comp1, comp2, slComponentVar);
        if (con != null && con.connect()) {
            return true;
        }
        logger.error("something went wrong while attempting to connect {} and {}", comp1, comp2);
        return false;
    }


    /**
     * this class holds the BaseVar to be set, the Holder it'll be set on, and the saved data
     */
    private static class PostponedVar {
        final BaseVar baseVar;
        final StateHolder holder;
        final SLVar varData;

        PostponedVar(StateHolder holder, BaseVar baseVar, SLVar varData) {
            this.baseVar = baseVar;
            this.holder = holder;
            this.varData = varData;
        }

    }


}
