/*
 * Keeps the child components of a frame in the slots of a rack grid. Each slot is a role on the
 * owner, and list index i ties that role to its Y position variable, its optional X position
 * variable and its offset variables. Optional per-column and per-row geometric size variables are
 * also resolved. The constructor resolves all configured roles and variables and builds the Rack,
 * navigator, validator and helper objects; finish() must then run once to seed or restore
 * positions and to attach constraints, listeners, behaviors and the completer trigger.
 * addRackElement and removeRackElement keep the component-to-role map, rack occupancy,
 * per-component position controls and size listeners in step, then send RackEvents to registered
 * listeners, the BehaviorManager among them.
 */
package com.milaren.core.frame.rack;

import com.google.common.base.MoreObjects;
import com.milaren.core.ComponentState;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Component;
import com.milaren.core.api.Dataset;
import com.milaren.core.api.Role;
import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateValue;
import com.milaren.core.complete.Complete;
import com.milaren.core.complete.CompleteController;
import com.milaren.core.constants.ControlType;
import com.milaren.core.frame.FrameComplete;
import com.milaren.core.frame.FrameController;
import com.milaren.core.frame.FrameControllerData;
import com.milaren.core.frame.rack.behaviors.BehaviorManager;
import com.milaren.core.frame.rack.behaviors.RackBehavior;
import com.milaren.core.frame.rack.behaviors.RackBehaviorsParser;
import com.milaren.core.frame.rack.behaviors.ResourceBehaviorsFinder;
import com.milaren.core.frame.rack.hooks.ConflictManager;
import com.milaren.core.frame.rack.hooks.HookContext;
import com.milaren.core.frame.rack.hooks.HookPoint;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.LegalFilterControl;
import com.milaren.core.state.RoleVar;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateListener;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVector;
import com.milaren.core.state.StateVectorImpl;
import com.milaren.core.state.ValueStatus;
import com.milaren.core.state.value.StateValueUtils;
import com.milaren.core.system.io.FileReader;
import com.milaren.core.system.io.ResourceLocator;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The rack controller ties together the roles and position variables of the frame's children,
 * arranging them in the slots of a rack.
 *
 * <p>
 * The controller data must define:
 * <ul>
 * <li>list of roles for the slots</li>
 * <li>list of position variables for the roles (order same as the roles)</li>
 * </ul>
 */
public class RackController extends FrameController {
    private static final Logger logger = LoggerFactory.getLogger(RackController.class);
    protected static final String ERROR_NON_DISCRETE_VALUES = "Non-discrete legalvalues on : {}";

    /** Manages the logical structure of the rack. */
    private Rack rack;

    /**
     * Frame component whose state vector supplies every role and slot variable this controller
     * resolves by id.
     */
    private final ComponentState owner;

    /** Maps components to the roles they are attached to */
    private final Map<ComponentState, Role> components = new HashMap<>();

    /** configuration and state data */
    final RackControllerData data;

    /**
     * Slot roles in configured order; index i here matches index i of every per-slot variable
     * list, which getPosVar and getRole(StateVar) rely on.
     */
    private List<Role> roles;
    /**
     * The X lists may stay empty for a single-column rack; their sizes are only checked against
     * the role count when the rack has multiple columns.
     */
    private List<StateVar> positionVarsY;
    private List<StateVar> positionVarsX;
    /** Listeners for the position variables, keyed by the position variable */
    private Map<StateControl, RackPositionListener> positionListeners = new HashMap<>();
    private List<StateVar> offsetVarsY;
    private List<StateVar> offsetVarsX;
    /**
     * Per-column (X) and per-row (Y) geometric size variables; index i belongs to column or row i
     * + 1, and either list may be empty.
     */
    private List<StateVar> multiplierVarsX;
    private List<StateVar> multiplierVarsY;
    /**
     * Ids given to the LegalFilterControl added to each slotted component, used again to remove
     * that control.
     */
    private String posControlIdY;
    private String posControlIdX;
    /** Id of the legals variable on the component of a slot */
    private String legalVarId;

    /** Listens to size variables of frame children. */
    private Map<StateControl, RackElementSizeListener> sizeListeners = new HashMap<>();

    /** Some other object listening to changes in the rack */
    private List<RackControllerListener> listeners = new ArrayList<>();

    /**
     * Created only after a successful init; it subscribes to this controller's RackEvents and
     * notifies the rack of restriction set changes.
     */
    private BehaviorManager behaviorManager;

    /**
     * Null unless the supplementary data name a frame completer that is found; started at the end
     * of finish.
     */
    private CompleterTrigger completerTrigger;

    // set false to avoid recursively calling role setComponent when
    // updating restriction set.
    boolean filterRackRoleLegals = true;

    private SizeHelper sizeHelper;

    private RackNavigator navigator;

    private RackValidator validator;

    private VariableChangeEventDispatcher variableChangeEventDispatcher;

    /**
     * Receives each component as it is added to or removed from the rack.
     */
    private PositionVariableMirrorConstraintManager positionMirrorConstraintHandler;

    /** Initializes the controller and the rack. */
    public RackController(ComponentState frame, RackControllerData data) {
        this.owner = frame;
        this.data = data;
        boolean ok = initRackController();
        // On a failed init the remaining setup is skipped, so behaviorManager, completerTrigger,
        // the dispatcher and the mirror manager stay null.
        if (!ok) {
            logger.error("Failed to initialize rack controller.");
            return;
        }
        // The behavior manager needs the rack built during init, because the rack is registered as
        // its restriction set listener.
        setupBehaviorManager();
        setupFrameCompleter();
        setUpVariableChangeEventDispatcher();
        setupPositionMirrorConstraintHandler();
    }

    private void setupPositionMirrorConstraintHandler() {
        positionMirrorConstraintHandler =
                new PositionVariableMirrorConstraintManager(this, data);
    }

    private boolean initRackController() {
        // The non-short-circuit &= runs every step even after one fails, and the result is true
        // only when all return true. Order matters: roles feed the rack, and the offset, position
        // and multiplier checks read the rack's column count and size.
        boolean result = initData();
        result &= initRoles();
        result &= initRack();
        result &= initOffsetLists();
        result &= initPositionLists();
        result &= initMultiplierList();
        result &= initValidator();
        result &= initNavigator();
        return result;
    }

    private boolean initNavigator() {
        // navigator can only be instantiated when rack
        // and roles have been properly initialized.
        navigator = new RackNavigator(rack, this);
        return true;
    }

    private boolean initValidator() {
        // validator can only be instantiated when rack
        // and roles have been properly initialized
        validator = new RackValidator(this);
        return true;
    }

    private void addAlwaysPresentBehaviors() {
        // Behaviors come from an XML file whose resource path is the 'behaviors' constant of the
        // supplementary data; a missing dataset, path or resource is only logged and adds no
        // behaviors.
        if (!data.hasSupData()) {
            logger.info("extra data are not present.");
            return;
        }

        Dataset dataset = data.getSupData();
        String path = dataset.getConstantValue("behaviors");

        if (path == null || path.isEmpty()) {
            logger.info("behaviors folder not defined.");
            return;
        }

        ResourceLocator resourceLocator =
                this.getOwner().getWorld().getManager().getSystem().getResourceLocator();
        URL url = resourceLocator.getResource(path);

        if (url == null) {
            logger.error("path: {} not exist.", path);
            return;
        }

        Tag rootTag = FileReader.readXMLFromURL(url);
        if (!rootTag.nameIs("behaviors")) {
            logger.error("Unexpected root tag '{}' in file: {}", rootTag.getName(), url);
        }

        // parse Behaviors
        int lastIndex = path.lastIndexOf('/');
        // The path is split at its last slash: the folder part is the base from which the finder
        // resolves further behavior resources, and the rest, starting at that slash, is the name
        // handed to the parser.
        ResourceBehaviorsFinder resourceFinder =
                new ResourceBehaviorsFinder(resourceLocator, path.substring(0, lastIndex));
        String fileName = path.substring(lastIndex);

        Collection<RackBehavior> behaviors =
                RackBehaviorsParser.parse(fileName, rootTag, resourceFinder, this.getOwner());
        // Each parsed behavior is registered with this class's simple name as its source.
        for (RackBehavior rb : behaviors)
            this.behaviorManager.addBehavior(rb, RackController.class.getSimpleName());

    }

    private void setupBehaviorManager() {
        // From here the manager sees every insert and removal notified by this controller, since
        // it is added as a RackControllerListener.
        behaviorManager = new BehaviorManager(this);
        behaviorManager.addRestrictionSetChangeListener(rack); // notify rack of changes in the role
                                                               // restriction set
        this.addListener(behaviorManager);
    }

    private boolean initRack() {
        // Depends on initRoles having filled roles; without them no rack is built and init fails.
        if (roles == null) {
            return false;
        }
        rack = new Rack(this, roles);
        return true;
    }

    private void initGeometricSizeConstraint() {
        // Add constraints on the geometric width variable of each column.
        for (int i = 1; i <= rack.getColumnCount(); i++) {
            // Columns are numbered from 1 to the column count; a column without a geometric width
            // variable gets no constraint.
            StateVar columnGeometricWidth = sizeHelper.getColumnGeometricWidth(i);
            if (columnGeometricWidth != null) {
                new RackGeometricWidthConstraint(this, columnGeometricWidth, i);
            }
        }
    }

    private void initAvailabilityConstraint() {
        // Constraints on rack row and column availability variables, for both axes.
        StateVar columnsAvailability = sizeHelper.getAvailablityVar(Axis.X);
        if (columnsAvailability != null) {
            new RackColumnsAvailabilityConstraint(this, columnsAvailability);
        }

        StateVar rowsAvailability = sizeHelper.getAvailablityVar(Axis.Y);
        if (rowsAvailability != null) {
            new RackRowsAvailabilityConstraint(this, rowsAvailability);
        }
    }

    private boolean initData() {
        // SizeHelper is created first because later init steps, listeners and constraints query it
        // for size, offset and availability variables.
        sizeHelper = new SizeHelper(data, owner);
        posControlIdY = data.getElementsPositionControlY();
        posControlIdX = data.getElementsPositionControlX();
        legalVarId = data.getElementsLegalVar();
        return true;
    }

    private boolean initRoles() {
        // An empty role list fails init. Roles are looked up by id on the owner's state vector,
        // and the first unknown id stops the loop and fails init.
        List<String> idlist = data.getSlotsRole();
        if (idlist.isEmpty()) {
            return false;
        }
        roles = new ArrayList<>(idlist.size());
        for (String roleid : idlist) {
            Role role = owner.getStateVector().getRole(roleid);
            if (role == null) {
                logger.error("Role '{} 'not found on '{}'", roleid, owner);
                return false;
            } else {
                roles.add(role);
            }
        }
        return true;
    }

    private void setupRackRoleConstraint(Role role) {
        // Only RoleVar roles can carry a RackRoleConstraint; other roles are logged and left
        // without one.
        if (!(role instanceof RoleVar)) {
            logger.error("Role {} was not a RoleVar. Cannot add constraint.", role);
        } else {
            new RackRoleConstraint(this, (RoleVar) role);
        }
    }

    private void setupFrameCompleter() {
        if (!data.hasSupData()) {
            return;
        }
        String completerid = null;
        List<String> dependencies = null;
        Dataset dataset = data.getSupData();
        // If 'completer' exists but 'trigger_variables' does not, dependencies stays null and is
        // passed as null to the trigger.
        if (dataset.existConstant("completer")) {
            completerid = dataset.getConstantValue("completer");
            if (dataset.existList("trigger_variables")) {
                dependencies = dataset.getListAsStrings("trigger_variables");
            } else {
                logger.error(
                        "No list (id=trigger_variables) of completer trigger variables was specified for rack");
            }

        }
        if (completerid != null) {
            FrameComplete completer = getFrameCompleter(completerid);
            if (completer != null) {
                completerTrigger = new CompleterTrigger(owner, completer, dependencies);
            }
        }
    }

    private void setUpVariableChangeEventDispatcher() {
        // Collects the ids of the X and Y position controls and of the element width and height
        // variables, and hands them to the dispatcher as its blacklist.
        List<String> blackList = new ArrayList<>();
        blackList.add(data.getElementsPositionControlX());
        blackList.add(data.getElementsPositionControlY());
        blackList.add(data.getElementsWidthVar());
        blackList.add(data.getElementsHeightVar());
        variableChangeEventDispatcher = new VariableChangeEventDispatcher(this, blackList);
    }

    private FrameComplete getFrameCompleter(String id) {
        // Linear search over all do-completers. The first entry with a matching id that is a
        // FrameComplete is returned. A matching entry of another type is logged and the search
        // goes on. When nothing fits, 'not found' is logged and null returned.
        CompleteController controller = owner.getWorld().getManager().getCompleteController();
        List<Complete> list = controller.getAllDoCompleters();
        for (Complete complete : list) {
            if (complete.getID().equals(id)) {
                if (complete instanceof FrameComplete) {
                    return (FrameComplete) complete;
                } else {
                    logger.error("Found completer '{}', but it is not a framecompleter ", id);
                }
            }
        }
        logger.error("Completer '{}' not found", id);
        return null;
    }

    private List<StateVar> createVarList(List<String> varIds) {
        // Unknown ids are logged and skipped, so the result can be shorter than varIds; the init
        // methods detect this by comparing sizes with the role count.
        List<StateVar> variables = new ArrayList<>(varIds.size());
        for (String varId : varIds) {
            StateVar posVar = owner.getStateVector().getVar(varId);
            if (posVar == null) {
                logger.error("Variable '{}' not found on '{}'", varId, owner);
            } else {
                variables.add(posVar);
            }
        }
        return variables;
    }

    private boolean initOffsetLists() {
        offsetVarsY = createVarList(data.getSlotsOffsetY());
        offsetVarsX = createVarList(data.getSlotsOffsetX());
        // Every slot needs a Y offset variable; X offsets are required only with more than one
        // column. Example: 6 roles in one column need exactly 6 Y offsets, whatever the X list
        // holds.
        if (roles.size() != offsetVarsY.size()
                || (rack.hasMultipleColumns() && roles.size() != offsetVarsX.size())) {
            logger.error(
                    "Number of offset variables does not correspond with number of roles.");
            return false;
        } else {
            return true;
        }
    }

    private boolean initPositionLists() {
        positionVarsY = createVarList(data.getSlotsPositionY());
        positionVarsX = createVarList(data.getSlotsPositionX());
        // Same rule as the offsets: one Y position per role, and one X position per role only for
        // multi-column racks.
        if (roles.size() != positionVarsY.size()
                || (rack.hasMultipleColumns() && roles.size() != positionVarsX.size())) {
            logger.error(
                    "Number of position variables does not correspond with number of roles.");
            return false;
        } else {
            return true;
        }
    }

    private boolean initMultiplierList() {
        multiplierVarsX = createVarList(data.getColumnsGeoWidth());
        multiplierVarsY = createVarList(data.getRowsGeoHeight());
        // Multiplier lists are optional. An empty list passes; otherwise there must be one per
        // column for X and one per row for Y. Example: a rack 2 wide and 4 high needs 2 X and 4 Y
        // variables, or none.
        Rectangle rackSize = rack.getSize();
        if (!multiplierVarsX.isEmpty() && multiplierVarsX.size() != rackSize.width()) {
            logger.error(
                    "Number of multiplier variables for X-axis does not correspond with number of columns.");
            return false;
        } else if (!multiplierVarsY.isEmpty() && multiplierVarsY.size() != rackSize.height()) {
            logger.error(
                    "Number of multiplier variables for Y-axis does not correspond with number of rows.");
            return false;
        } else {
            return true;
        }
    }

    private void initGeometricSizeListeners() {
        // Add listeners on geometric size variable.
        for (int i = 0; i < multiplierVarsX.size(); i++) {
            // List index i is reported as column or row i + 1, since columns and rows are numbered
            // from 1.
            StateVar multiplierVarX = multiplierVarsX.get(i);
            multiplierVarX.addListener(new GeometricSizeListener(this, Axis.X, i + 1));
        }
        for (int i = 0; i < multiplierVarsY.size(); i++) {
            StateVar multiplierVarY = multiplierVarsY.get(i);
            multiplierVarY.addListener(new GeometricSizeListener(this, Axis.Y, i + 1));
        }
    }

    private void initAvailabilityListeners() {
        // A SlotAvailabilityListener is attached only to the availability variables that exist,
        // one per axis.
        StateVar availabilityX = sizeHelper.getAvailablityVar(Axis.X);
        if (availabilityX != null) {
            availabilityX.addStateListener(
                    new SlotAvailabilityListener(this, availabilityX, Axis.X));
        }
        StateVar availabilityY = sizeHelper.getAvailablityVar(Axis.Y);
        if (availabilityY != null) {
            availabilityY.addStateListener(
                    new SlotAvailabilityListener(this, availabilityY, Axis.Y));
        }
    }

    /**
     * Adds constraints to prevent user from conflicting with rack when moving components.
     */
    private void addPositionVariableConstraintsAndListeners() {
        // add constraints so that the user cannot move a rack element to an illegal position
        for (int i = 0; i < positionVarsY.size(); i++) {
            // In a multi-column rack each slot gets a constraint and a listener per axis, each
            // built with both of the slot's position variables.
            StateVar posVarY = positionVarsY.get(i);
            if (rack.hasMultipleColumns()) {
                StateVar posVarX = positionVarsX.get(i);
                new RackPositionConstraint(this, posVarY, posVarX, Axis.Y);
                new RackPositionConstraint(this, posVarX, posVarY, Axis.X);

                // add listeners to move rack element to other slot when user moves corresponding
                // component ui element
                RackPositionListener listenerY =
                        new RackPositionListener(this, posVarY, posVarX, Axis.Y);
                // Listeners are kept, keyed by their own position variable, so
                // blockPositionListeners can reach them.
                positionListeners.put(posVarY, listenerY);
                posVarY.addStateListener(listenerY);
                RackPositionListener listenerX =
                        new RackPositionListener(this, posVarY, posVarX, Axis.X);
                positionListeners.put(posVarX, listenerX);
                posVarX.addStateListener(listenerX);
            } else {
                // Single column: only the Y variable is constrained and listened to, with no X
                // partner.
                new RackPositionConstraint(this, posVarY, null, Axis.Y);
                // add listener to move rack element to other slot when user moves corresponding
                // component ui element
                RackPositionListener listenerY = new RackPositionListener(this, posVarY, Axis.Y);
                positionListeners.put(posVarY, listenerY);
                posVarY.addStateListener(listenerY);
            }

        }
    }

    /** Assigns initial values to the position variables of all slots. */
    private void setPositionVariableInitValues() {
        Rectangle rackSize = rack.getSize();
        // Y values run 1..height and wrap. With height 3 and 6 slots, Y becomes 1,2,3,1,2,3; with
        // height 1 every Y is 1.
        int y = 1;
        for (StateControl sc : positionVarsY) {
            String v = String.valueOf(y++);
            // A rejected value is only logged; the loop goes on with the next slot.
            if (!sc.setValue(v)) {
                logger.error("Could not set position variable '{}' to '{}'. "
                        + "Rack controller state is not reliable.", sc, v);
            }
            if (y > rackSize.height()) {
                y = 1;
            }
        }

        // X is the column and advances after every height slots, so slots fill column by column.
        // With height 3 and 6 slots, X becomes 1,1,1,2,2,2, which pairs with the Y sequence to
        // give one slot per cell.
        int x = 1;
        int row = 1;
        for (StateControl sc : positionVarsX) {
            String v = String.valueOf(row);
            if (!sc.setValue(v)) {
                logger.error("Could not set position variable '{}' to '{}'. "
                        + "Rack controller state is not reliable.", sc, v);
            }
            if (x++ % rackSize.height() == 0) {
                ++row;
            }
        }
    }

    public SizeHelper getSizeHelper() {
        return sizeHelper;
    }

    public BehaviorManager getBehaviorManager() {
        return behaviorManager;
    }

    @Override
    public FrameControllerData.FrameControllerType getFrameType() {
        return FrameControllerData.FrameControllerType.RACK;
    }

    @Override
    public String getID() {
        return data.getID();
    }

    @Override
    public void updateFrameComponent() {
    }

    private boolean initialized = false;

    @Override
    public boolean finish() {
        // Repeat calls return true at once; the steps below run only on the first call.
        if (initialized) {
            return true;
        }

        // On a fresh rack the position variables are still in INIT status, so constraints and
        // listeners are added before the initial values are written. On a loaded rack, roles and
        // occupancy are first rebuilt from the stored positions, and constraints and listeners are
        // attached afterwards.
        boolean positionInitRequired = isPositionInitRequired();
        if (positionInitRequired) {
            addPositionVariableConstraintsAndListeners();
            setPositionVariableInitValues();
        } else {
            completePostLoadingInit();
            addPositionVariableConstraintsAndListeners();
        }
        // Geometric size, availability and role constraints are added once positions are settled;
        // then come the behaviors file and the completer trigger.
        initGeometricSizeListeners();
        initGeometricSizeConstraint();
        initAvailabilityListeners();
        initAvailabilityConstraint();
        roles.forEach(this::setupRackRoleConstraint);
        addAlwaysPresentBehaviors();
        if (completerTrigger != null) {
            completerTrigger.start();
        }
        initialized = true;
        rack.logState("Initial rack state");
        return true;
    }

    private boolean isPositionInitRequired() {
        // we check variable of first role only. It's enough since all variables
        // are initialized concurrently, so if the first one has been initialized,
        // all the others are too.
        StateVar firstPosition = getPosVar(roles.get(0), Axis.Y);
        // roles is non-empty here because initRoles fails on an empty list.
        return firstPosition.getValueStatus() == ValueStatus.INIT;
    }

    /*
     * We inspect the state of the rack and the components to deduct where components should be
     * placed in the rack. The role part is initialized first, then the rack structure.
     */
    private void completePostLoadingInit() {
        setupRolesPostLoading();
        populateRackStructurePostLoading();
    }

    /*
     * Resets the roles of the rack according to the loaded position variables, so that adding
     * components, in the next method, will put the components on the appropriate rack slot.
     */
    private void setupRolesPostLoading() {
        for (Role r : roles) {
            StateVar posVarX = getPosVar(r, Axis.X);
            // Without an X variable the slot is taken to be in column 1. Each role is swapped into
            // the slot named by its loaded X and Y values. Example: a role sitting at (1,1) whose
            // Y reads 3 trades places with the role at (1,3).
            int xPos = posVarX == null ? 1 : StateValueUtils.getInt(posVarX.getValue());
            int yPos = StateValueUtils.getInt(getPosVar(r, Axis.Y).getValue());

            Rack.Slot slot1 = this.navigator.getSlot(r);
            Rack.Slot slot2 = this.navigator.getSlot(xPos, yPos);

            /* swap the roles to the proper slot */
            rack.swapRoles(slot1, slot2);
        }
    }

    /*
     * Repopulate the rack structure and setup listeners for rack elements.
     */
    private void populateRackStructurePostLoading() {
        for (Role r : roles) {
            // Uses the internal add, so loaded components skip validation, conflict hooks and
            // listener notification.
            if (r.getComponentValue() != null) {
                addRackElementInternal((ComponentState) r.getComponentValue(), r);
            }
        }
    }

    /**
     * Undoes addRackElementInternal for one component; a null component returns at once.
     */
    void removeRackElement(ComponentState current, Role r) {
        if (current == null) {
            return;
        }

        components.remove(current);
        positionMirrorConstraintHandler.remove(current);
        variableChangeEventDispatcher.removeComponent(current);

        // Occupancy is cleared before the element object is removed. Associations pointing at the
        // removed element are then stripped from the remaining elements.
        rack.unoccupy(r);
        RackElement elm = rack.removeRackElementObject(r);
        removeAssociationsWith(elm);

        // Position controls and size listeners are removed from the component only when the
        // component is not being deleted.
        if (!current.isDeleting()) {
            removePositionControlsFrom(current);
            removeSizeConstraint(current);
        }

        notifyListeners(BehaviorManager.BehaviorTrigger.ELEMENT_REMOVED, current);

        // Legality is recomputed only while the owning frame is not itself being deleted.
        if (!owner.isDeleting()) {
            rack.updateLegality();
        }

        rack.logState("After removing '" + current + "'");
    }

    void addRackElement(final ComponentState comp, final Role role) {
        if (role == null) {
            logger.error("Component not associated with a role. Could not add component to rack.");
            return;
        }

        // A duplicate mapping is only logged on the developer channel; the add still proceeds and
        // the internal add overwrites the mapping.
        if (components.get(comp) != null) {
            logger.error(DebugController.DEV,
                    "Mapping already exist between component {} and role {}", comp, role);
        }

        // The component's size and the role's slot are checked by the validator before anything
        // changes.
        Rectangle size = sizeHelper.findSize(comp);
        Rack.Slot slot = this.navigator.getSlot(role);

        boolean isLegalInsert = this.getValidator().canInsert(size, slot, comp);
        boolean allowIllegalInsert = false;
        // An illegal insert is offered to the ConflictManager with a temporary element built from
        // the role and size; the insert goes ahead only if solve returns true. The temporary
        // element is never placed in the rack.
        if (!isLegalInsert) {
            HookContext hookContext =
                    new HookContext(HookPoint.ADD_RACK_ELEMENT, this, this.rack);
            RackElement tempElement = new RackElement(role, size, this);
            allowIllegalInsert = ConflictManager.solve(hookContext, tempElement);
        }

        if (isLegalInsert || allowIllegalInsert) {
            addRackElementInternal(comp, role);

            // reinserting is true only while setRackElement(pos, comp, true) is running, and it
            // selects REINSERTED over INSERTED.
            BehaviorManager.BehaviorTrigger trigger =
                    reinserting ? BehaviorManager.BehaviorTrigger.ELEMENT_REINSERTED
                            : BehaviorManager.BehaviorTrigger.ELEMENT_INSERTED;

            notifyListeners(trigger, comp);
            rack.logState("After adding '" + comp + "'");
        }

        // Update legality all way at the end to properly add conflicting
        // components to "invalid components" list.
        rack.updateLegality();
    }

    /**
     * Adds with no validation or notification; used by addRackElement after its checks and by the
     * post-loading rebuild. The slot is occupied with the component's size first, then controls,
     * size listeners, dispatcher and mirror registration follow.
     */
    public void addRackElementInternal(final ComponentState curComp, final Role role) {
        components.put(curComp, role);

        Rack.Slot slot = this.navigator.getSlot(role);
        Rectangle size = sizeHelper.findSize(curComp);

        rack.occupy(slot, size, role);

        addPositionControls(role, curComp);
        addSizeVariableConstraintsAndListeners(curComp, role);
        this.variableChangeEventDispatcher.addComponent(curComp);
        this.positionMirrorConstraintHandler.add(curComp);
    }

    private void removeAssociationsWith(RackElement elm) {
        // Each remaining element drops the removed element from its associations; the removal is
        // logged only when it was present.
        for (RackElement e : rack.getElements()) {
            if (e.getAssociations().remove(elm))
                logger.debug("Removed association with {} from: {}", elm, e);
        }
    }


    /**
     * Read by addRackElement to pick the event trigger.
     */
    private boolean reinserting = false;

    /** Sets the rack element to the specified position, triggering the executions of hooks. */
    public ComponentState setRackElement(Position pos, ComponentState comp) {
        return setRackElement(pos, comp, false);
    }

    /**
     * filterRackRoleLegals is off while the role changes, and it is reset afterwards together with
     * reinserting. Returns the component the slot's role now holds, which differs from comp when
     * setting it failed.
     */
    public ComponentState setRackElement(Position pos, ComponentState comp, boolean reinserting) {
        Rack.Slot slot = this.navigator.getSlot(pos);
        filterRackRoleLegals = false;
        this.reinserting = reinserting;
        // An occupied slot is replaced, not refused; only a warning is logged.
        if (!slot.getRole().isNone()) {
            logger.warn("(component) IMPLICITLY REPLACING ELEMENT IN RACKCONTROLLER - "
                    + "THIS MIGHT NOT BE INTENDED: {} -> {}", slot.getRole().getComponentValue(),
                    comp);
        }
        boolean ok = slot.getRole().setComponent(comp);
        this.reinserting = false;
        filterRackRoleLegals = true;
        if (!ok) {
            logger.error("Could not set component '{}' at {}", comp, pos);
        }
        return (ComponentState) slot.getRole().getComponentValue();
    }

    /**
     * Sets the rack element specified with the given position.
     * This solution only inserts the component type, and a default component of that type.
     */
    public ComponentState setRackElement(Position pos, String compType) {
        // Unlike the component overload, this one leaves reinserting untouched, so only the
        // filtering flag is switched around the role change.
        Rack.Slot slot = this.navigator.getSlot(pos);
        filterRackRoleLegals = false;
        if (!slot.getRole().isNone()) {
            logger.warn("(component type) IMPLICITLY REPLACING ELEMENT IN RACKCONTROLLER - "
                    + "THIS MIGHT NOT BE INTENDED: {} -> {}", slot.getRole().getComponentValue(),
                    compType);
        }
        boolean ok = slot.getRole().setValue(compType);
        filterRackRoleLegals = true;
        if (!ok) {
            logger.error("Could not set component type '{}' at {}", compType, pos);
        }
        return (ComponentState) slot.getRole().getComponentValue();
    }

    /**
     * Adds listeners and constraint on rack element height/width (frame children) such that changes
     * in size are automatically propagated to possible frame geometric size variables.
     */
    private void addSizeVariableConstraintsAndListeners(ComponentState comp, Role r) {
        // Listeners are stored by size variable so that removeSizeConstraint can find and detach
        // them. Each present axis also gets a RackElementSizeConstraint, and element size
        // variables are resynced afterwards.
        StateVar sizeVarY = sizeHelper.getSizeVar(comp, Axis.Y);
        StateVar sizeVarX = sizeHelper.getSizeVar(comp, Axis.X);
        if (sizeVarY != null) {
            RackElementSizeListener listener =
                    new RackElementSizeListener(this, r, sizeVarY, Axis.Y);
            sizeListeners.put(sizeVarY, listener);
            sizeVarY.addStateListener(listener);
            new RackElementSizeConstraint(this, sizeVarY, r, Axis.Y);
        }
        if (sizeVarX != null) {
            RackElementSizeListener listener =
                    new RackElementSizeListener(this, r, sizeVarX, Axis.X);
            sizeListeners.put(sizeVarX, listener);
            sizeVarX.addStateListener(listener);
            new RackElementSizeConstraint(this, sizeVarX, r, Axis.X);
        }

        updateElementSizeVariables();
    }

    private void removeSizeConstraint(ComponentState comp) {
        // Mirrors the add: on each present size variable it detaches the stored listener and
        // removes the frame constraint.
        StateVar sizeVarY = sizeHelper.getSizeVar(comp, Axis.Y);
        StateVar sizeVarX = sizeHelper.getSizeVar(comp, Axis.X);
        if (sizeVarY != null) {
            removeStateVarListener(sizeVarY, sizeListeners.get(sizeVarY));
            sizeVarY.removeFrameConstraint();
        }
        if (sizeVarX != null) {
            removeStateVarListener(sizeVarX, sizeListeners.get(sizeVarX));
            sizeVarX.removeFrameConstraint();
        }
    }

    private void removeStateVarListener(StateVar var, StateListener listener) {
        var.removeListener(listener);
    }

    private void addPositionControls(Role r, ComponentState comp) {
        // A Y control is always added; an X control is added only for multi-column racks, matching
        // removePositionControlsFrom.
        StateVar posVarY = getPosVar(r, Axis.Y);
        addPositionControl(posVarY, comp, Axis.Y);
        if (rack.hasMultipleColumns()) {
            StateVar posVarX = getPosVar(r, Axis.X);
            addPositionControl(posVarX, comp, Axis.X);
        }
    }

    private void addPositionControl(StateVar posVar, ComponentState comp, Axis axis) {
        // The control is pointed at the slot's position variable before init, then added to the
        // component's state vector, which must be a StateVectorImpl, and only then activated.
        StateData positionControlData = createPositionControlData(axis);
        LegalFilterControl control =
                new LegalFilterControl(comp.getStateVector(), positionControlData);
        control.setControllee(posVar);
        control.init();
        ((StateVectorImpl) comp.getStateVector()).addControl(control);
        control.setActive(true);
    }

    private StateData createPositionControlData(Axis axis) {
        // The axis selects the control id, and the 'legals' filter data carries no value set here.
        String id = axis == Axis.Y ? posControlIdY : posControlIdX;
        StateData d = new StateData(id, id, StateConstants.ElementType.ET_CONTROL);
        d.setControlType(ControlType.LEGALFILTER);
        // set legals from this rackcontroller
        d.setLegalFilterData("legals", null);
        return d;
    }

    /**
     * Removes the controls by the same ids used when adding them, with X handled only for
     * multi-column racks.
     */
    private void removePositionControlsFrom(ComponentState comp) {
        ((StateVectorImpl) comp.getStateVector()).removeControl(posControlIdY);
        if (rack.hasMultipleColumns()) {
            ((StateVectorImpl) comp.getStateVector()).removeControl(posControlIdX);
        }
    }

    /** @return all components attached to this rack */
    public Collection<ComponentState> getRackComponents() {
        // Roles are walked in configured order and empty roles are skipped, so the result is a new
        // list of the attached components.
        List<ComponentState> result = new ArrayList<>();
        for (Role role : roles) {
            if (!role.isNone()) {
                result.add((ComponentState) role.getComponentValue());
            }
        }
        return result;
    }

    /** @return the rack element where the specified component is located */
    public RackElement getRackElement(Component c) {
        Role r = getRole(c);
        if (r == null) {
            logger.error("Could not get RackElement for component '{}' because it was not "
                    + "attached to any role of the rack.", c);
        }
        return rack.getElement(r);
    }

    /**
     * @param c, a ComponentState
     * @return the role to which c is attached.
     */
    Role getRole(Component c) {
        // Null when c is not attached to any role of this rack.
        return components.get(c);
    }

    /**
     * @param posVar, a position state variable
     * @return the role to which posVar is attached.
     */
    Role getRole(StateVar posVar) {
        // The position lists share indices with roles, so an index found in either list selects
        // the role.
        int index = positionVarsY.indexOf(posVar);

        // if wrong axis nothing is found. In this case we search on second axis.
        if (index == -1) {
            index = positionVarsX.indexOf(posVar);
        }

        return roles.get(index);
    }

    /**
     * @return all roles for this rack
     */
    public Collection<Role> getRoles() {
        return roles;
    }


    StateVar getLegalVar(Role role) {
        // Looks up the variable with the configured legal id on the state vector of the role's
        // component; returns null for a null role or when the component has no such variable.
        if (role != null) {
            StateVector sv = role.getComponentValue().getStateVector();
            if (sv.existVar(legalVarId)) {
                return sv.getVar(legalVarId);
            }
        }
        return null;
    }

    /** @param role, a rack controller role */
    StateVar getPosVar(Role role, Axis d) {
        // A role not in this rack gives null. For the X axis, null is also returned when no X
        // position variables were configured.
        int index = roles.indexOf(role);
        if (index == -1) {
            return null;
        }
        if (d == Axis.Y) {
            return positionVarsY.get(index);
        } else if (!positionVarsX.isEmpty()) {
            return positionVarsX.get(index);
        }

        return null;
    }

    /**
     * @return the X-xcoordinate variable of the given component on this rack
     */
    public StateVar getPosXVar(ComponentState comp) {
        // Goes through getRackElement, so comp must be attached to this rack.
        Role role = getRackElement(comp).getRole();
        return getPosVar(role, Axis.X);
    }

    /**
     * @return the Y-coordinate variable of the given component on this rack
     */
    public StateVar getPosYVar(ComponentState comp) {
        Role role = getRackElement(comp).getRole();
        return getPosVar(role, Axis.Y);
    }

    /**
     * Blocked means that all listeners on position variables become inactive.
     */
    public void blockPositionListeners(boolean blocked) {
        // Covers every position listener registered in addPositionVariableConstraintsAndListeners,
        // on both axes.
        for (RackPositionListener l : positionListeners.values()) {
            l.block(blocked);
        }
    }

    private int toInt(StateValue val) {
        return StateValueUtils.getInt(val);
    }

    /**
     * Updates offset and element size variables.
     */
    public void updateGeometricSizeVariables() {
        updateOffsetVariables();
        updateElementSizeVariables();
    }

    private void updateOffsetVariables() {
        // Each slot's offset is recomputed from its current row, and also from its column in a
        // multi-column rack. It is written only when it differs. Example: Y position 3 gives
        // rowOffset(3) from the size helper, and the offset variable is set only if it holds
        // another number.
        for (int i = 0; i < positionVarsY.size(); i++) {
            StateVar posVarY = positionVarsY.get(i);
            StateVar offsetVarY = offsetVarsY.get(i);
            int row = toInt(posVarY.getValue());
            int rowOffset = sizeHelper.rowOffset(row);
            if (toInt(offsetVarY.getValue()) != rowOffset) {
                offsetVarY.setValue(String.valueOf(rowOffset));
            }

            if (rack.hasMultipleColumns()) {
                StateVar posVarX = positionVarsX.get(i);
                StateVar offsetVarX = offsetVarsX.get(i);
                int col = toInt(posVarX.getValue());
                int colOffset = sizeHelper.columnOffset(col);
                if (toInt(offsetVarX.getValue()) != colOffset) {
                    offsetVarX.setValue(String.valueOf(colOffset));
                }
            }
        }
    }

    /**
     * Synchronize size variables of element with corresponding component geometric size.
     */
    void updateElementSizeVariables() {
        // Writes each element's geometric width and height to the component's geometric size
        // variables. A value outside a variable's domain is skipped with a debug log, and the old
        // value stays.
        for (RackElement elm : rack.getElements()) {
            Rectangle geometricSize = elm.getGeometricSize();
            StateVar varX = sizeHelper.getGeometricSizeVar(elm.getComponent(), Axis.X);
            StateVar varY = sizeHelper.getGeometricSizeVar(elm.getComponent(), Axis.Y);

            if (varX != null) {
                String val = String.valueOf(geometricSize.width());
                if (varX.isInDomain(val)) {
                    varX.setValue(val);
                } else {
                    logger.debug(
                            "The value {} is not in the domain of the geometric width.", val);
                }
            }

            if (varY != null) {
                String val = String.valueOf(geometricSize.height());
                if (varY.isInDomain(val)) {
                    varY.setValue(val);
                } else {
                    logger.debug("The value {} is not in the domain of the geometric height.",
                            val);
                }
            }
        }
    }


    public void addListener(RackControllerListener l) {
        listeners.add(l);
    }

    public boolean removeListener(RackControllerListener l) {
        return listeners.remove(l);
    }

    void notifyListeners(BehaviorManager.BehaviorTrigger trigger, ComponentState component) {
        // Both overloads wrap the trigger, the affected components and the owner in one RackEvent.
        RackEvent e = new RackEvent(trigger, component, owner);
        notifyListeners(e);
    }

    void notifyListeners(BehaviorManager.BehaviorTrigger trigger,
            Collection<ComponentState> components) {
        RackEvent e = new RackEvent(trigger, components, owner);
        notifyListeners(e);
    }

    private void notifyListeners(RackEvent e) {
        // Iterates a copy, so a listener may add or remove listeners during update without
        // disturbing the loop.
        ArrayList<RackControllerListener> currentListeners = new ArrayList<>(this.listeners);
        for (RackControllerListener l : currentListeners) {
            l.update(e);
        }
    }

    @Override
    public String getNativeSaveInfo() {
        // The saved native info is the rack's accumulated log messages.
        return rack.getLogMessages();
    }

    @Override
    public String getDebugStateFormatString() {
        return "Switch to raw text to see detailed info for: " + this;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", getID())
                .add("roles", roles.size()).add("size", rack.getSize()).toString();
    }


    public RackNavigator getNavigator() {
        return this.navigator;
    }

    public RackValidator getValidator() {
        return this.validator;
    }

    Rack getRack() {
        return this.rack;
    }

    public void moveRackElement(Position fromPos, Position toPos) {
        // Delegates to the rack with no validation or notification of its own.
        rack.move(fromPos, toPos);
    }

    public ComponentState getOwner() {
        return owner;
    }

    String getPosControlIdY() {
        return posControlIdY;
    }

    String getPosControlIdX() {
        return posControlIdX;
    }

    /**
     * Add log message to the internal logger.
     * 
     * @param msg the message to be logged.
     */
    public void addDebugInfoLog(String msg) {
        // Messages go to the rack's own log, which getNativeSaveInfo returns.
        rack.addLogMessage(msg);
    }

    public VariableChangeEventDispatcher getVariableChangeEventDispatcher() {
        return variableChangeEventDispatcher;
    }


    static StateVar getVar(BaseComponent comp, String varId, StateConstants.ValueType expected) {
        // Returns null for a null or deleting component, a missing variable, or a value type other
        // than the expected one; a null expected type accepts any type.
        ComponentState component = (ComponentState) comp;
        if (component != null && !component.isDeleting()) {
            if (component.getStateVector().existVar(varId)) {
                StateVar var = component.getStateVector().getVar(varId);
                if (expected == null || var.getValueType() == expected) {
                    return var;
                } else {
                    logger.error(
                            "Var '{}' did not have domain of type '{}' on component '{}'",
                            new String[] {varId, expected.toString(), comp.getTypeID()});
                }
            }
        }
        return null;
    }


    public static StateVar getVar(BaseComponent comp, String varId) {
        return getVar(comp, varId, null);
    }

    static StateControl getControl(BaseComponent comp, String controlId,
            StateConstants.ValueType expected) {
        ComponentState component = (ComponentState) comp;
        if (component != null && !component.isDeleting()) {
            // Unlike getVar, the control is returned when its id is available on the state vector,
            // not merely when a variable of that id exists.
            if (component.getStateVector().isAvailable(controlId)) {
                StateControl var = component.getStateVector().getControl(controlId);
                if (expected == null || var.getValueType() == expected) {
                    return var;
                } else {
                    logger.error(
                            "Control '{}' did not have domain of type '{}' on component '{}'",
                            new String[] {controlId, expected.toString(), comp.getTypeID()});
                }
            }
        }
        return null;
    }

    public static StateControl getControl(BaseComponent comp, String controlId) {
        return getControl(comp, controlId, null);
    }

    /**
     * Checks if a role is directly manged by a rack controller.
     * 
     * @param role the queried role
     * @return true if the given role is in the collection of roles of a rack controller.
     */
    public boolean isRackControllerRole(Role role) {
        // A null role gives false; otherwise membership in this controller's role list decides.
        return role == null ? false : this.roles.contains(role);
    }

    /**
     * Checks if drop points should be activated for the given role and the currently dragged
     * component.
     */
    public boolean canActivateDropPoints(Role role, ComponentState component) {
        // Drop points need an available slot. A component already in this rack may target a slot
        // that no role other than its own occupies. Any other component, including one with no
        // parent, needs an unoccupied slot.
        Rack.Slot slot = this.navigator.getSlot(role);
        if (!slot.isAvailable()) {
            return false;
        }

        Role compRole = null;
        if (component.getParent() != null) {
            compRole = this.getRole(component);
        }

        return compRole == null ? !slot.isOccupied() : !slot.isOccupiedByOthers(compRole);
    }

    public void updateElementLegality() {
        // Public entry point for recomputing rack legality outside the add and remove paths.
        this.rack.updateLegality();
    }

}
