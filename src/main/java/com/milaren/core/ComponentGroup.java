/*
 * Holds a group of components in a world and passes structure, state, display and motion calls on
 * to each member. Membership lives in a GroupHandler built around this group, and a
 * StateVectorForGroup over the same handler carries the group's own state. finishState finishes
 * that state and then every member. Any add or remove made while it runs is parked in batched
 * queues and replayed once that pass is over, so members are not added or removed while they are
 * being finished. Add and remove events go to structure listeners, and getMover returns a mover
 * that drives one tree for each distinct root among the members.
 */
package com.milaren.core;

import com.milaren.core.api.Component;
import com.milaren.core.api.Group;
import com.milaren.core.api.StateHolder;
import com.milaren.core.connection.plug.Plugger;
import com.milaren.core.event.StructureEventGenerator;
import com.milaren.core.event.StructureListener;
import com.milaren.core.geometry.GeoComponent;
import com.milaren.core.proto.GroupData;
import com.milaren.core.proto.StateSetData;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVector;
import com.milaren.motion.MotionManager;
import com.milaren.util.VarargHelper;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;
import com.milaren.visual.component.VisualSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of group actor (~collection of component actors).
 *
 * <p> The groups is a collection of components. The top actors of the set are
 * not children of any other group actor. </p>
 * <p> When many groups are used, they can be distinguished by their IDs. </p>
 */
public class ComponentGroup extends GenericComponent implements Group {

    private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.ComponentGroup");

    /**
     * The group's own state vector; it is null only before initStateVector runs and after cleanUp,
     * and then checkState reports 0 and reset does nothing.
     */
    private StateVectorForGroup mystate = null;

    private final String fullTypeOfActor;
    private final World world;
    private final MotionManager motionManager;
    private final StructureEventGenerator structureEventGenerator;
    private final GroupHandler grouphandler;
    private boolean showpicked = false;

    public ComponentGroup(World world, GroupData data, String id, int idnumber, int loadStatus) {
        super(data, idnumber, id);
        // For data ID "Arm" this yields "group.arm", one of the names isTypeOfActor accepts.
        this.fullTypeOfActor = "group." + data.getID().toLowerCase();
        this.world = world;
        this.motionManager = world.getMotionManager();
        this.structureEventGenerator = new StructureEventGenerator();
        // Created before initStateVector, which hands this handler to the state vector.
        this.grouphandler = new GroupHandler(this);
        setLoadStatus(loadStatus);
        logger.trace(DebugController.MARK, "<CONSTRUCTOR> Group {}created under name : {}", data.getID(), id);
        // A group whose data has no state still gets a state vector, built from a default state
        // set, so mystate is non-null once construction ends.
        StateSetData stateSetData = (data.hasState() ?
                data.getStateData() :
                new StateSetData("COMPONENTGROUP_DEFAULT_STATE"));
        initStateVector(stateSetData);
        // The initialized status is set only after the state vector exists.
        setStatus(STATUS_INIT_INITIALIZED);
    }

    private void initStateVector(StateSetData statedata) {
        logger.debug(DebugController.SUBIN, "initState");
        mystate = new StateVectorForGroup(this, grouphandler, statedata);
        mystate.initialize();
        logger.debug(DebugController.SUBOUT, "initState");
    }

    public GroupData getGroupData() {
        return (GroupData) super.getData();
    }

    @Override
    public String getFullTypeOfActor() {
        return fullTypeOfActor;
    }

    @Override
    public GeoComponent getGeoComponent() {
        // Groups have no geometry of their own, so this returns null, and the motion ID getters
        // below log an error and return null.
        return null;
    }

    @Override
    public boolean visualGeometryChange(String MMCompID, int zoneindex) {
        // Logs a warning and still reports true; no geometry is touched.
        logger.warn("Not implemented for ComponentGroup");
        return true;
    }

    //invariant; this is the 'current' list: the one currently in use, and the one we'll use post finished state
    private List<Component> postponedAddComponents = new ArrayList<Component>(); //this is just for admin
    /**
     * Like the add list, this is replaced by a fresh list only when its queue is empty, so
     * removals made while a batch is still queued are appended to that batch.
     */
    private List<Component> postponedRemoveComponents = new ArrayList<Component>(); //this is just for admin

    /**
     * Each entry is one batch of postponed changes; finishState polls batches until the queue is
     * empty, so a batch offered while it drains is also applied.
     */
    private final Queue<List<Component>> postponedAddQueue = new ConcurrentLinkedQueue<List<Component>>(); //we only pollfirst from this
    private final Queue<List<Component>> postponedRemoveQueue = new ConcurrentLinkedQueue<List<Component>>(); //we only pollfirst from this


    /**
     * Values of finishFlag; any value above FINISHING_READY makes addComponent and removeComponent
     * postpone instead of acting.
     */
    private static final int FINISHING_READY = 0;
    private static final int FINISHING_STATE = 1;
    private static final int FINISHING_COMPONENTS = 2;

    @Override
    public void addComponent(Component component) {
        // While finishing, a component waiting in a removal batch is taken out of that batch
        // instead, so a remove followed by an add cancels out; otherwise the component joins the
        // current add batch.
        if (finishFlag > 0) {
            logger.debug("Called on group={}, with component={} while finishState is {}", VarargHelper.va(getID(), component.getID(), finishFlag));
            if (hasBeenRemovedFromQueue(postponedRemoveQueue, component)) {
                return;
            }
            // A new batch is started only when none is queued; for example, once finishState has
            // polled the batch it is replaying, the next add starts a second batch, which the same
            // drain loop then picks up.
            if (postponedAddQueue.isEmpty()) {
                postponedAddComponents = new ArrayList<Component>();
                postponedAddQueue.offer(postponedAddComponents);
                logger.warn("Created new postponeList");
            }
            postponedAddComponents.add(component);
            return;
        }
        grouphandler.add(component);
        // A newly added member takes on the group's current picked highlight.
        if (showpicked) {
            ((ComponentState) component).showPicked(showpicked);
        }
        structureEventGenerator.fireAddedComponentToGroup(this, (ComponentState) component);
    }

    @Override
    public void removeComponent(Component component) {
        if (finishFlag > 0) {
            logger.debug("Called on group={}, with component={} while finishState is {}", VarargHelper.va(getID(), component.getID(), finishFlag));
            // Removing a component that is still waiting to be added drops it from the add batch
            // instead, so the pair has no effect.
            if (hasBeenRemovedFromQueue(postponedAddQueue, component)) {
                return;
            }
            if (postponedRemoveQueue.isEmpty()) {
                postponedRemoveComponents = new ArrayList<Component>();
                postponedRemoveQueue.offer(postponedRemoveComponents);
                logger.warn("Created new removepostponeList");
            }
            postponedRemoveComponents.add(component);
            return;
        }
        grouphandler.remove(component);
        // showpicked is true here, so this clears the highlight on the leaving member.
        if (showpicked) {
            ((ComponentState) component).showPicked(!showpicked);
        }
        structureEventGenerator.fireRemovedComponentFromGroup(this, (ComponentState) component);
    }

    /**
     * During finish, the 2 queues can be modified. We need to remove components in the add queue and remove queue.
     */
    private boolean hasBeenRemovedFromQueue(Queue<List<Component>> queue, Component component) {
        // Only the first occurrence, in the earliest batch holding the component, is removed;
        // List.remove matches by equals.
        for (List<Component> list : queue) {
            boolean removed = list.remove(component);
            if (removed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both lookups cast the handler's result to ComponentBase, so a member of another Component
     * type would throw ClassCastException.
     */
    public ComponentBase getComponent(String name) {
        return (ComponentBase) grouphandler.get(name);
    }

    public ComponentBase getComponent(int number) {
        return (ComponentBase) grouphandler.get(number);
    }

    @Override
    public List<Component> getComponents() {
        return grouphandler.getComponents();
    }

    public Collection<String> getComponentIDs() {
        return grouphandler.getComponentIDs();
    }

    /**
     * Deletes every member that is not already dead, then empties the group and fires a single
     * removed-all event; no per-member removal event is fired.
     */
    void deleteAll() {
        for (Object element : grouphandler.getComponents()) {
            ComponentBase component = (ComponentBase) element;
            if (component.getStatus() != STATUS_DEAD) {
                component.delete();
            }
        }
        grouphandler.clear();
        structureEventGenerator.fireRemovedAllComponentsFromGroup(this);
    }

    /**
     * Drops membership only; the members themselves are not deleted or disposed.
     */
    void removeAll() {
        grouphandler.clear();
        structureEventGenerator.fireRemovedAllComponentsFromGroup(this);
    }

    /**
     * Disposes all members, empties the group, then cleans up and drops the state vector;
     * afterwards getStateVector returns null and checkState returns 0.
     */
    void cleanUp() {
        logger.trace(DebugController.MARK, "cleanUp");
        for (Object element : grouphandler.getComponents()) {
            ComponentBase component = (ComponentBase) element;
            component.dispose();
        }
        grouphandler.clear();
        if (mystate != null) {
            mystate.cleanUp();
            mystate = null;
        }
        structureEventGenerator.cleanup();
    }

    public void showPicked(boolean flag) {
        // A repeated value is only logged; the flag is still pushed to every member.
        if (showpicked == flag) {
            logger.trace(DebugController.TEST, "showPicked already set '{}' on  : {}", flag, this);
        }
        for (Object element : grouphandler.getComponents()) {
            ComponentState component = (ComponentState) element;
            component.showPicked(flag);
        }
        // Stored so that later adds and removes can set or clear the highlight on the members they
        // touch.
        showpicked = flag;
    }

    public void showZone(String zoneid, boolean flag) {
        // Every member is cast to ComponentMove, and only those that have zones are asked to show
        // zoneid.
        for (Object element : grouphandler.getComponents()) {
            ComponentMove component = (ComponentMove) element;
            if (component.hasZone()) {
                component.showZone(zoneid, flag);
            }
        }
    }

    public void showGeometry(boolean flag) {
        if (getComponents() == null) {
            return;
        }
        for (Object element : grouphandler.getComponents()) {
            ComponentMove component = (ComponentMove) element;
            component.showGeometry(flag);
        }
    }

    @Override
    public Movable getMover() {
        // A new mover is built on each call from the current members, and it fixes its trees at
        // construction, so a mover already handed out does not follow later membership changes.
        return new GroupMover(grouphandler.getComponents());
    }

    /**
     * Implementation of grouped mover that ensures that all components on the trees
     * are moved in synhronicity (no delay).
     */
    private static class GroupMover implements Movable {

        /**
         * The first collected tree; its position stands for the whole group.
         */
        private Movable firsttree = null;
        private final List<Movable> trees;

        // Constructor receives a list of components defined in the
        // group. Find the root of the components, and create an
        // internal list structure only containing all the mover trees,
        // one pr. root.
        public GroupMover(Collection<Component> components) {
            // For members A and B under root R and member C that is its own root, roots becomes
            // [R, C] and trees holds the movers of R and C, so R's tree is moved once rather than
            // twice.
            trees = new ArrayList<Movable>(components.size());
            final List<ComponentMove> roots = new ArrayList<ComponentMove>(components.size());
            for (Component c : components) {
                ComponentMove component = (ComponentMove) c;
                final ComponentMove root = component.getRoot();
                if (roots.contains(root)) {
                    continue;
                }
                roots.add(root);
                final Movable mover = root.getMover();
                trees.add(mover);
            }
            if (!trees.isEmpty()) {
                firsttree = trees.get(0);
            }
        }

        @Override
        public boolean canMove() {
            // Reports true without asking the trees; move and turn return the real outcome.
            return true;
        }

        @Override
        public boolean move(float[] rel) {
            // The &= operator evaluates every call, so each tree is moved even after one fails;
            // the result is true only if all moves succeed, and true when there are no trees.
            boolean allMoved = true;
            for (Movable cmover : trees) {
                allMoved &= cmover.move(rel);
            }
            return allMoved;
        }

        @Override
        public void turn(int dir) {
            for (Movable cmover : trees) {
                cmover.turn(dir);
            }
        }

        @Override
        public boolean turn(float[] rot) {
            boolean allMoved = true;
            for (Movable cmover : trees) {
                allMoved &= cmover.turn(rot);
            }
            return allMoved;
        }

        @Override
        public boolean place(Vector3f rel) {
            // Placing is not supported for groups; both place overloads only log and return false.
            logger.trace(DebugController.MARK, "Mover.place: not implemented");
            return false;
        }

        @Override
        public boolean place(Vector3f rel, Rotation turn) {
            logger.trace(DebugController.MARK, "Mover.place: not implemented");
            return false;
        }

        // Return the position of the first mover tree, or the origin when there is none
        @Override
        public float[] getWorldPosition() {
            if (firsttree == null) {
                return new float[]{0f, 0f, 0f};
            } else {
                return firsttree.getWorldPosition();
            }
        }
    }

    @Override
    public boolean isTypeOfActor(String toastr) {
        // Matches "all", "group", the group's ID or its full type such as "group.arm"; a null
        // argument throws NullPointerException at the first equals.
        if (toastr.equals("all")) {
            return true;
        }
        if (toastr.equals("group")) {
            return true;
        }
        if (toastr.equals(getID())) {
            return true;
        }
        if (toastr.equals(fullTypeOfActor)) {
            return true;
        }
        return false;
    }

    public int size() {
        return grouphandler.size();
    }

    public boolean contains(ComponentBase component) {
        return grouphandler.contains(component);
    }

    @Override
    public boolean contains(String id) {
        // Looks members up by ID key, whereas the other contains takes the component itself.
        return grouphandler.containsKey(id);
    }

    @Override
    public String toString() {
        return "Group '" + getID() + "' containing " + grouphandler;
    }


    // Interface methods

    @Override
    public Plugger getPlugger() {
        // Groups have no plugger, visual or master, so these getters return null; getVisual also
        // logs an error.
        return null;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public VisualSource getVisual() {
        logger.error("not possible on Group");
        return null;
    }

    @Override
    public StateVector getStateVector() {
        return mystate;
    }

    @Override
    public final StateHolder.StateHolderType getHolderType() {
        return StateHolder.StateHolderType.Group;
    }

    /**
     * The phase of finishState: FINISHING_STATE while the state vector finishes,
     * FINISHING_COMPONENTS while members finish, and FINISHING_READY otherwise.
     */
    private int finishFlag = 0;

    @Override
    public final boolean finishState() {
        boolean okflag = true;
        // Without a state vector the status is never set to finishing, but members are still
        // finished and the status still ends as ready.
        if (mystate != null) {
            setStatus(STATUS_FINISHING);
            finishFlag = FINISHING_STATE;
            okflag = mystate.finish();
        }
        logger.trace(DebugController.MARK, "finishing on all components : {}", this);
        // From here on, any add or remove a member makes while finishing is batched rather than
        // applied.
        finishFlag = FINISHING_COMPONENTS;
        //iterating through our own internals
        for (Component component : grouphandler.getComponents()) {
            // The &= operator keeps going after a failure, so every member is finished.
            okflag &= component.finishState();
        }
        // Set back to ready so the replay calls below act directly instead of postponing again.
        finishFlag = FINISHING_READY;
        // Postponed removals are applied before postponed additions.
        int finishRound = 1;
        // Batches are polled and applied until none is left; finishRound counts only non-empty
        // batches, for the log, and starts at 1, so the first applied batch logs 2.
        while (postponedRemoveQueue.peek() != null) {
            List<Component> components = postponedRemoveQueue.poll();
            if (!components.isEmpty()) {
                finishRound += 1;
                logger.warn("new remove finishRound: {}", finishRound);
                for (Component component : components) {
                    removeComponent(component);
                }
            }
        }
        finishRound = 1;
        while (postponedAddQueue.peek() != null) {
            List<Component> components = postponedAddQueue.poll();
            if (!components.isEmpty()) {
                finishRound += 1;
                logger.warn("new add finishRound: {}", finishRound);
                for (Component component : components) {
                    // Each replayed member is added directly and then finished with the flag
                    // raised again, so anything it adds while finishing is batched and picked up
                    // by this same loop.
                    addComponent(component);
                    finishFlag = FINISHING_COMPONENTS;
                    okflag &= component.finishState();
                    finishFlag = FINISHING_READY;
                }
            }
        }
        setStatus(STATUS_READY);
        return okflag;
    }

    @Override
    public int checkState() {
        // Without a state vector the members are not checked and 0 is reported.
        if (mystate == null) {
            return 0;
        }
        try {
            int flag = mystate.checkStatus();
            // Codes are combined with |, so a bit set by the group or by any member stays set in
            // the result; for example, a group code of 0 and member codes 1 and 2 give 3.
            if (flag != 0) {
                logger.warn("non-ok status on group state : {}", "checkState." + getID(), StateConstants.cfgStatus(flag));
            }
            for (Object element : grouphandler.getComponents()) {
                ComponentState component = (ComponentState) element;
                flag |= component.checkState();
            }
            return flag;
        } catch (Exception ex) {
            logger.error("Unhandled exceptions encountered while checking the configuration status of " + this, ex);
            return StateConstants.CFG_STATUS_SYSTEMERROR;
        }
    }

    @Override
    public boolean isResetting() {
        // Resetting follows the world; with no world the group is never resetting.
        if (world != null) {
            return world.isResetting();
        }
        return false;
    }

    void reset() {
        // Resets only the group's own state vector, not its members.
        if (mystate != null) {
            mystate.reset();
        }
    }

    @Override
    public MotionManager getMotionManager() {
        return motionManager;
    }

    @Override
    public final String getMotionID() {
        logger.error("not geocomponent found on group {}", this);
        return null;
    }

    @Override
    public final String getMotionID(String subid) {
        logger.error("not geocomponent found on group {}", this);
        return null;
    }

    @Override
    public final boolean hasMaster() {
        return false;
    }

    @Override
    public final GenericComponent getMaster() {
        return null;
    }

    @Override
    public final void addStructureListener(StructureListener listener) {
        // Listeners added here receive the add, remove and removed-all events fired above.
        structureEventGenerator.addStructureListener(listener);
    }

    @Override
    public void removeStructureListener(StructureListener listener) {
        structureEventGenerator.removeStructureListener(listener);
    }
}
