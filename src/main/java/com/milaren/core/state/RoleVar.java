/*
 * A role variable whose value is a component. Setting a component type creates a component in the
 * world, connects it to the owner through plugs and finishes its state. It then updates the frame
 * constraint, attaches chains, fires sensors and picks a component. curComp and currentConnection
 * hold the current child and the connection joining it. processChange, processNone and
 * setComponent disconnect the old connection before replacing it. init collects the plugs from the
 * data's plug list, filtered by gender. Existing components can also be attached through
 * setComponent, loadComponent or setComponentNoProcess, none of which create a component.
 */
package com.milaren.core.state;

import com.milaren.core.ComponentState;
import com.milaren.core.StateVectorForComponent;
import com.milaren.core.World;
import com.milaren.core.api.Component;
import com.milaren.core.api.Role;
import com.milaren.core.api.StateValue;
import com.milaren.core.connection.Connection;
import com.milaren.core.connection.ConnectionFactory;
import com.milaren.core.connection.plug.Plug;
import com.milaren.core.connection.plug.Plugger;
import com.milaren.core.constants.ControlType;
import com.milaren.core.frame.FrameConstraint;
import com.milaren.core.frame.FrameControllerData;
import com.milaren.core.frame.rack.Rack;
import com.milaren.core.frame.rack.RackController;
import com.milaren.core.frame.rack.RackNavigator;
import com.milaren.core.frame.rack.Rectangle;
import com.milaren.core.frame.rack.SizeHelper;
import com.milaren.core.proto.ComponentType;
import com.milaren.core.proto.StateData;
import com.milaren.util.CollectionInitializer;
import com.milaren.util.Selectable;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.VBCoordSys;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RoleVar extends StateVar implements Role {

    private static final Logger logger = LoggerFactory.getLogger(RoleVar.class.getCanonicalName());

    // ----------------------------------------------------------------

    protected final ComponentState owner;
    /**
     * Current child component. It is cleared to null by processNone, setNone, cleanUp and failed
     * changes.
     */
    private ComponentState curComp = null;
    /**
     * Connection to curComp. connect sets it even when connecting then fails, and placeInWorld and
     * removeOldValue read it.
     */
    private Connection currentConnection = null;
    /**
     * Holds the shared immutable empty list until the first plug is added.
     */
    private List<Plug> plugs = Collections.emptyList();
    /**
     * Kept separately from the constraint handed to super, so updateFrame can reach it.
     */
    private FrameConstraint<RoleVar> frameConstraint;

    // ----------------------------------------------------------------

    protected RoleVar(StateVectorForComponent state, StateData se, ComponentState owner) {
        super(state, se);
        this.owner = owner;
    }

    protected final void setCurrentConnection(Connection con) {
        this.currentConnection = con;
    }

    @Override
    public final StateConstants.ValueType getFixedValueType() {
        return StateConstants.ValueType.VAL_COMPONENT;
    }

    public final boolean isGeoFree() {
        return getMobility() == StateData.GeometricMobility.FREE;
    }

    public final boolean isGeoTransient() {
        return getMobility() == StateData.GeometricMobility.TRANSIENT;
    }

    private final StateData.GeometricMobility getMobility() {
        return getData().getGeometricMobility();
    }

    // ----------------------------------------------------------------

    @Override
    public void init() {
        initPlugs();
        initConnectionControl();
        super.init();
    }

    @Override
    public void cleanUp() {
        // A repeated cleanUp only logs. Otherwise the references below are dropped before the
        // inherited cleanup runs.
        if (cleanedUp()) {
            logger.error("this has already been cleaned up : {}", getFullID());
            return;
        }

        curComp = null;
        currentConnection = null;
        plugs = Collections.emptyList();
        super.cleanUp();
    }

    protected void initPlugs() {
        final StateData data = getData();

        // A missing plug list leaves plugs as the empty list and skips sorting.
        if (data.pluglist == null) {
            logger.error("pluglist not found on {} in {}", this, owner);
            return;
        }

        initPlugList(data);
    }

    private void initPlugList(StateData data) {
        for (String plugId : data.pluglist) {
            final Plug plug = owner.getPlugger().getPlug(plugId);
            // Unknown IDs and plugs of the wrong gender are both logged and skipped; the rest are
            // kept.
            if (plug == null || !checkPlugGender(plug)) {
                logger.error("could not find plug : {} in {} for : {}", plugId, owner, this);
            } else {
                addPlug(plug);
            }
        }

        // -- sort plugs : highest priority first.

        Collections.sort(plugs, Plugger.PLUG_PRIORITY_DESCENDING_ORDER);
    }

    private boolean checkPlugGender(Plug plug) {
        // Example: a PARENT role keeps only male plugs, a SUBCOMPONENT role only female ones, and
        // a LINK role any of the four kinds.
        switch (getVarType()) {
        case ASSOCIATION:
        case LINK:
            return plug.isMale() || plug.isFemale() || plug.isHerma() || plug.isFloating();
        case SUBLINK:
        case SUBCOMPONENT:
        case PARTOF:
        case SUBSYSTEM:
            return plug.isFemale();
        case PARENT:
            return plug.isMale();
        case CUSTOM:
            logger.debug(DebugController.NOTE, "custom connection type. No plug gender checking on {}", this);
            return true;
        default:
            logger.warn("unknown connection type. No plug gender checking on {}", this);
            return true;
        }
    }

    private final void addPlug(Plug plug) {
        // Collections.emptyList cannot be added to, so the list is swapped for a modifiable one
        // before the first add.
        plugs = CollectionInitializer.newIfEmpty(plugs);
        plugs.add(plug);
        // Each kept plug records this variable as its controlling variable.
        plug.setControllingVariable(this);
    }

    public List<Plug> getPlugs() {
        return plugs;
    }

    // ----------------------------------------------------------------

    private void initConnectionControl() {
        // This is only a validation. A transient mobility is reported unless this is a
        // SUBCOMPONENT role, and nothing else is configured.
        if (!isGeoTransient()) {
            return;
        }

        if (getVarType() != StateConstants.VarType.SUBCOMPONENT) {
            logger.error("'transient' geometric connection only allowed for subcomponent vars : {}", this);
            return;
        }
    }

    @Override
    public Connection getConnection() {
        return currentConnection;
    }

    // ----------------------------------------------------------------

    @Override
    protected boolean rollback(Selectable value, StateValue oldvalue, boolean process, boolean logic) {
        logger.warn("rollback." + getID() + " > wrong value '" + value + "', old value '" + oldvalue + "'");

        // -- the old value is not restored; the variable is reset to NONE.

        if (!logic) {
            logger.warn("not updating logic!");
        }

        // If even the reset to NONE fails, the value is unset directly. Either way rollback
        // reports true.
        boolean flag = setValueInternal(StateValue.NONE, true, logic, ValueStatus.CONSEQUENCE, StateConstants.ConstraintType.SYSTEM);

        if (!flag) {
            logger.error("uhoh, this also went wrong!! - unsetting : " + getID());
            unsetValue();
        }

        return true;
    }

    @Override
    protected final boolean processChange() {
        // The current child has the same type as the new value, compared by reference, so nothing
        // is recreated.
        if (curComp != null && curComp.getTypeData() == getValue()) {
            logger.debug("Setting {} with the same value. Ignoring", this);
            return true;
        }

        logger.debug(DebugController.SUBIN, "processChange called on {} with {}", this, getValue());
        try {
            // The old child is disconnected before the new one is created, and later failures do
            // not reconnect it.
            removeOldValue(curComp);

            final ComponentType type = (ComponentType) getValue();
            curComp = createComp(type);

            // connect sets currentConnection, which placeInWorld needs inside initNewComponent, so
            // connecting must come before initialisation.
            boolean flag = connect(curComp, null, null);

            if (!flag) {
                logger.warn("Not able to connect to new component. Deleting it.");
                curComp.delete();
                curComp = null;
                logger.debug(DebugController.SUBOUT, "UNSUCCESFULL : {}", this);
                return false;
            }

            flag = initNewComponent(curComp);
            if (!flag) {
                logger.debug(DebugController.SUBOUT, "UNSUCCESFULL : {}", this);
                curComp.delete();
                curComp = null;
                return false;
            }

            // These steps run only after the child is fully set up, in this order: frame, chains,
            // sensors, then picking.
            updateFrame();

            attachChains();
            triggerSensorEvents();

            pickonset();
        } catch (Exception e) {
            logger.error("processChange." + getID() + " : ", e);
            logger.debug(DebugController.SUBOUT, "UNSUCCESFULL : {}", this);
            return false;
        }

        logger.debug(DebugController.SUBOUT, "processChange : {}", this);

        return true;
    }

    private boolean initNewComponent(ComponentState comp) {
        // Free components are placed in the world before their state is finished.
        if (isGeoFree()) {
            placeInWorld();
        }
        // The status is in-context while finishState runs and becomes ready only when it succeeds.
        // On failure the caller deletes the component.
        comp.setStatus(ComponentState.STATUS_INIT_INCONTEXT);

        boolean flag = comp.finishState();
        if (!flag) {
            logger.error("Finish failed on new component. Deleting it.");
            return false;
        }

        comp.setStatus(ComponentState.STATUS_READY);
        return true;
    }

    private void attachChains() {
        owner.getChainHandler().attachChainsFor(this);
    }

    public void detachChains() {
        owner.getChainHandler().detachChainsFor(this);
    }

    private void triggerSensorEvents() {
        owner.getMotionManager().triggerSensors();
    }

    private void placeInWorld() {
        // Drops any previous master before the position is recomputed from the plugs.
        curComp.clearMaster();

        // -- get master/slave plugs --------------------------------------------

        final Plug masterPlug = currentConnection.getMasterPlug();
        final Plug slavePlug = currentConnection.getSlavePlug();

        // -- take position of the master and the slave plug and adjust the strategy position with
        // it.
        //
        // ---------------------------------------------------------------------------
        final VBCoordSys reverseSlaveCoord = slavePlug.getCoordinates().getDualCoordinate();
        final CoordSys pos = owner.getPlugPlacement(masterPlug.getID(), 0);

        // The master plug's placement is transformed in place by the dual of the slave plug's
        // coordinates, and the result is where the world puts the child.
        pos.xform(pos, reverseSlaveCoord);

        final World world = owner.getWorld();

        world.placeInWorld(curComp, pos);
    }

    private int determinePickOnSetBehaviour() {
        // A configured value other than 1 is used as is; 1 asks for the behaviour to be derived.
        // Example: with 1 and a PARTOF child the owner is picked (2), and with any other child
        // class the child itself is picked (3).
        if (getData().getPickOnSetBehavior() != 1) {
            return getData().getPickOnSetBehavior();
        } else {
            if (curComp == null) {
                return 0;
            }
            if (getVarType() == StateConstants.VarType.FAKEME) {
                return 0;
            }
            switch (curComp.getClassType()) {
            case PARTOF:
                return 2;
            default:
                return 3;
            }
        }
    }

    private void pickonset() {
        final int behaviour = determinePickOnSetBehaviour();

        switch (behaviour) {
        case 0: // None
            break;
        case 2: // Variable Owner
            owner.pick();
            break;
        case 3: // Child
            // Picking the child needs a current child. Without one, this only logs.
            if (curComp == null) {
                logger.error("DEVERROR - called without a 'current value' : {}", this);
                return;
            }
            curComp.pick();
            break;
        default:
            logger.error(DebugController.DEV, "Unhandled behaviour : {}", behaviour);
            break;
        }

    }

    @Override
    protected final boolean processNone() {
        // Unsetting disconnects the old child, drops the child and the connection, and then
        // removes the frame.
        removeOldValue(curComp);

        curComp = null;
        currentConnection = null;
        updateFrame();
        return true;
    }

    // ----------------------------------------------------------------

    @Override
    public Component getComponentValue() {
        return curComp;
    }

    /**
     * Saved plug IDs: the master plug is looked up on the owner and the slave plug on the loaded
     * component. A null ID means no plug, and an unknown ID fails before anything changes.
     */
    public final boolean loadComponent(ComponentState newComp, String mplug, String splug, ValueStatus setstatus) {
        logger.info(DebugController.KEYIN, "Loading component {} with valuestatus {}", newComp, setstatus);

        Plug masterPlug = null;

        if (mplug != null) {
            masterPlug = owner.getPlugger().getPlug(mplug);
            if (masterPlug == null) {
                logger.error("Incompatible saved masterplug : {}", mplug);
                logger.info(DebugController.KEYOUT, "Failed loading component {} with valuestatus {}", newComp, setstatus);
                return false;
            }
        }

        Plug slavePlug = null;

        if (splug != null) {
            slavePlug = newComp.getPlugger().getPlug(splug);
            if (slavePlug == null) {
                logger.error("Incompatible saved slaveplug : {}", splug);
                logger.info(DebugController.KEYOUT, "Failed loading component {} with valuestatus {}", newComp, setstatus);
                return false;
            }
        }

        final boolean flag = setComponent(newComp, masterPlug, slavePlug);

        if (flag) {
            // The saved value status is restored only after a successful set.
            loadValueStatus(setstatus);
            logger.info(DebugController.KEYOUT, "Loaded component {} with valuestatus {}", newComp, setstatus);
        } else {
            logger.info(DebugController.KEYOUT, "Failed loading component {} with valuestatus {}", newComp, setstatus);
        }
        return flag;
    }

    @Override
    public final boolean setComponent(Component newComp) {
        return setComponent((ComponentState) newComp, null, null);
    }

    public final boolean setComponent(ComponentState newComp, Plug masterPlug, Plug newPlug) {
        if (newPlug == null && masterPlug == null && newComp != null) {
            logger.debug(DebugController.NOTE, "setComponent on {} called with : {}", getFullID(), newComp);
        } else {
            logger.debug(DebugController.NOTE, "setComponent on {} called from Plug : {} with {} and {}", getFullID(), newPlug, newComp, masterPlug);
        }
        // Unlike processChange, the given component is adopted rather than created, and its data
        // becomes the value.
        removeOldValue(curComp);

        curComp = newComp;

        // masterPlug becomes this side's plug and newPlug the other component's plug.
        boolean flag = connect(newComp, masterPlug, newPlug);
        if (!flag) {
            logger.warn("Could not connect : {}", this);
            // After a failed connect the child is dropped, and the old child stays disconnected.
            curComp = null;
            return false;
        }

        flag = setValueInternal(curComp.getData(), false, true, ValueStatus.SYSTEM, StateConstants.ConstraintType.SYSTEM);

        if (!flag) {
            logger.error("Could not set : {}", this);
            return false;
        }
        updateFrame();

        attachChains();
        triggerSensorEvents();

        pickonset();

        return true;
    }

    /**
     * Adopts a component over a given connection without calling connect, firing sensors or
     * picking. It is allowed only while the role has no value, and a null component unsets the
     * role instead.
     */
    public final boolean setComponentNoProcess(ComponentState newComp, Connection con) {
        if (newComp == null) {
            return setNone();
        }

        if (isNone() || getComponentValue() == null) {
            curComp = newComp;
        } else {
            logger.error("cannot link on a variable which already has a value : {}", this);
            return false;
        }

        currentConnection = con;
        boolean flag = setValueInternal(curComp.getData(), false, true, ValueStatus.SYSTEM, StateConstants.ConstraintType.SYSTEM);
        if (!flag) {
            logger.error("could not set : {}", this);
            return false;
        }
        updateFrame();

        attachChains();

        return true;
    }

    public boolean setNone() {
        // Unsetting a role that is already NONE is refused with false.
        if (isNone()) {
            logger.error("already NONE. Cannot unset : {}", this);
            return false;
        }

        // The references are cleared before the value is set, even if setting NONE is then
        // refused. The frame is updated either way.
        curComp = null;
        currentConnection = null;

        final boolean flag = setValueInternal(StateValue.NONE, false, true, ValueStatus.SYSTEM, StateConstants.ConstraintType.SYSTEM);
        if (!flag) {
            logger.error("setNone - Role '{}' was prevented from being set to 'None'", this);
        }

        updateFrame();

        return flag;
    }

    // ----------------------------------------------------------------

    protected void removeOldValue(ComponentState old) {
        // Precondition: when old is non-null, currentConnection is the connection to it.
        if (old == null) {
            return;
        }

        // A connection that is no longer connected is reported only when not rolling back, and it
        // is not disconnected again.
        if (!currentConnection.isConnected()) {
            if (!inRollback) {
                logger.error("currentConnection was not connected ? {}", this);
            }
            return;
        }

        currentConnection.disconnect();
    }

    /**
     * Connect this role variable to another component.
     *
     * @param othercomp
     *        the component to make the connection with
     * @param myplug
     *        the current plug that we build this connection on
     * @param otherplug
     *        the plug that we use for the other component.
     */
    protected boolean connect(ComponentState othercomp, Plug myplug, Plug otherplug) {
        logger.debug(DebugController.SUBIN, "Connecting {} and {}", owner, othercomp);
        try {
            // The connection is stored before connect runs, so currentConnection refers to it even
            // when connect throws.
            Connection con = new ConnectionFactory().create(owner, othercomp, this, myplug, otherplug);
            this.setCurrentConnection(con);
            con.connect();
        } catch (Exception e) {
            logger.error("connect." + getID() + " : ", e);
            logger.debug(DebugController.SUBOUT, "connect");
            return false;
        }
        logger.debug(DebugController.SUBOUT, "connect");
        return true;
    }

    public abstract Connection.ConnectionType getConnectionType();

    private String getSubSystem() {
        // A component holder names the subsystem: its own ID when this role is its subsystem role,
        // otherwise the holder's own subsystem. Any other holder gives null.
        if (getHolder().isComponent()) {
            if (((ComponentState) getHolder()).isSubsystemRole(this)) {
                return getHolder().getID();
            } else {
                String subsystem = ((ComponentState) getHolder()).getSubSystem();
                return subsystem;
            }
        }

        return null;
    }

    private final ComponentState createComp(ComponentType type) throws Exception {
        String subsystem = getSubSystem();
        // Created through the world, in the subsystem found above. Exceptions propagate to
        // processChange, which reports false.
        ComponentState newcomp = owner.getWorld().createComponent(type, subsystem);

        return newcomp;
    }

    // ----------------------------------------------------------------

    @Override
    public ControlType getControlType() {
        return ControlType.COMPONENT;
    }

    @Override
    public String toString() {
        Component s = getComponentValue();

        if (getHolder() == null && !cleanedUp()) {
            logger.error("Holder is null, but not cleaned up : " + getID());
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Variable ");
        sb.append(getFullID());
        sb.append(". (Value : ");

        // Shows the child's ID when there is one; otherwise it shows the raw value followed by a
        // null-component marker.
        if (s == null) {
            sb.append(getValue());
            sb.append("/Component : null");
        } else {
            sb.append(s.getID());
        }

        sb.append(')');
        return sb.toString();
    }

    @Override
    protected boolean postponeInit() {
        return true;
    }

    @Override
    public void setFrameConstraint(final FrameConstraint frameConstraint) {
        super.setFrameConstraint(frameConstraint);
        this.frameConstraint = frameConstraint;
    }

    private void updateFrame() {
        if (frameConstraint == null) {
            return;
        }

        // A present child refreshes the frame; no child removes it.
        if (curComp != null) {
            frameConstraint.updateFrame(curComp);
        } else {
            frameConstraint.remove();
        }
    }

    @Override
    public boolean isLegalComponent(final Component component) {
        // Domain membership is always required. Inside a rack controller role, the slot fit check
        // replaces the inherited Role check.
        boolean isInDomain = this.isInDomain(component.getTypeID());

        //
        // This is where Rack-specific behaviour comes in, w/o a specific subclass
        //

        RackController rc = getRackController();

        if (isInDomain && rc != null && rc.isRackControllerRole(this)) {
            RackNavigator navigator = rc.getNavigator();
            SizeHelper sizeHelper = rc.getSizeHelper();
            Rectangle cmpSize = sizeHelper.findSize((ComponentState) component);
            Rack.Slot slot = navigator.getSlot(this);

            return rc.getValidator().canInsert(cmpSize, slot, (ComponentState) component);
        } else {
            return isInDomain && Role.super.isLegalComponent(component);
        }
    }

    public RackController getRackController() {
        // The holder is cast to ComponentState. No holder means no rack controller.
        final ComponentState holder = (ComponentState) getHolder();
        return holder == null ?
            null : (RackController) holder.getFrameController(FrameControllerData.FrameControllerType.RACK);
    }
}
