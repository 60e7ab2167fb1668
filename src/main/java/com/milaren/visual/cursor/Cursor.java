/*
 * Cursor builds its visual from the prototype named in its CursorData and wires sensor nodes
 * inside that visual back to itself, so pointer hover, press and drag reach the cursor. The
 * constructor calls initVisual, which creates the ActiveVisualComponent and hands it to
 * setVisualComponent; for insert, select and drag-and-drop types that step looks up the sensor
 * handles and registers listeners. An insert cursor is also hung under the world's root handle,
 * but only if sensor setup succeeded. Drag events are turned into relative moves by a
 * MoveCalculator and applied through a Movable. The visible and picked flags drive the visual's
 * visibility and an optional select colour.
 */
package com.milaren.visual.cursor;

import com.google.common.base.MoreObjects;
import com.milaren.core.ComponentState;
import com.milaren.core.Movable;
import com.milaren.core.World;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.event.PickEvent;
import com.milaren.core.event.PickType;
import com.milaren.core.proto.CursorData;
import com.milaren.core.proto.VisualData;
import com.milaren.motion.MoveCalculator;
import com.milaren.util.Pickable;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.Rotation;
import com.milaren.visual.Dragable;
import com.milaren.visual.GroupingNode;
import com.milaren.visual.SensorNode;
import com.milaren.visual.VisualController;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.VisualNode;
import com.milaren.visual.component.ActiveVisualComponent;
import com.milaren.visual.component.VisualComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Main class for cursors of GenericComponents. Can also control a drag handled in the visual.
 *
 */
public class Cursor implements Pickable {
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.visual.cursor.Cursor");

    /**
     * Node IDs looked up inside this cursor's visual through getHandle; only the drag sensor is
     * required, while the rotate and touch sensors are optional.
     */
    private static final String DRAGSENSORNODE_ID = "sensor"; // listen to drag_sensornode
    private static final String ROTATESENSORNODE_ID = "rotatesensor"; // listen to drag_sensornode
    private static final String TOUCHSENSORNODE_ID = "picksensor"; // listen to touch_sensornode

    /**
     * Every cursor instance returns this same ID from getID, and it is sent as the sensor ID of
     * the pick events this class raises.
     */
    private static final String CURSOR_ID = "cursor";
    final World world;
    private final CursorData data;
    /**
     * Created lazily by getStandardMover and dropped again in cleanup.
     */
    private Movable mover = null;
    /**
     * Set only when initSensors finds a drag sensor, and cleared by cleanupDrag; moved and rotated
     * use it without a null check, so they need sensor setup to have succeeded first.
     */
    private MoveCalculator moveCalculator;

    /**
     * Returns null if initVisual gave up or after cleanup.
     */
    protected final VisualComponent getVisual() {
        return visual;
    }

    // uses this visual for visible representation
    private ActiveVisualComponent visual = null;
    /**
     * reference to visual drag sensor
     */
    private VisualHandle sensorHandle = null;
    /**
     * Stays null when the visual has no "rotatesensor" node, and rotate dragging is then never
     * registered.
     */
    private VisualHandle rotateSensorHandle;

    private boolean isvisual = true; // cursor is visible in scene?
    private boolean picked = false; // cursor is has been picked?
    /**
     * Read by the translator made in initTranslateDrag before it forwards drag events; it is
     * package-visible so subclasses can test it too.
     */
    boolean dragEnabled = true;
    /**
     * Holds the last non-owner select item from initColors; updateVisual switches it on exactly
     * while picked is true.
     */
    private SelectItem pickcolor = null; // color changing (rgba) on pick


    /**
     * Created by whichever of initTranslateDrag or initRotateDrag runs first and then reused by
     * the other. Because initSensors runs translation first, both sensors normally share the
     * instance that checks dragEnabled.
     */
    private Dragable translator;
    /**
     * true if cursor can and should handle dragging and sensors
     */
    private boolean hasDragger = false;


    /**
     * Protected, so instances come from the static factories or from subclasses; the visual and
     * its sensors are set up before the constructor returns.
     */
    protected Cursor(World world, CursorData data) {
        this.world = world;
        this.data = data;
        initVisual(data.getVisual());
    }

    /**
     * Each early return leaves visual null, so hasVisual is false and no sensors are wired. The
     * owner tag is built from the data ID: an ID of "c1" gives "Cursor(c1)" and a main node named
     * "Cursor(c1):mainnode".
     */
    private void initVisual(String visualID) {
        // visual
        if (visualID == null) {
            logger.trace(DebugController.MARK, "created a cursor with no visual. Obsolete cursor in the model ?");
            return;
        }
        VisualData visualData = (VisualData) world.getDatamgr().getModel().getProto(visualID);
        if (visualData == null) {
            logger.error("visual prototype not found : {}", visualID);
            return;
        }
        VisualController visualController = world.getVisualController();
        String owner = "Cursor(" + data.getID() + ")"; // owner NodeInfo
        VisualNode main = visualController.getVisualNode(visualData, owner + ":mainnode");
        if (main == null) {
            // error
            logger.error("while creating visualComponent: Could not get nodes from Proto: {}", visualData);
            return;
        }
        ActiveVisualComponent visualComp = new ActiveVisualComponent(main, visualController, visualData, owner, this);
        setVisualComponent(visualComp);

        // set rest of data
        initColors();
    }

    /**
     * The visual is stored before initSensors runs, because sensor lookup reads it. An INSERT
     * cursor whose sensors fail is never attached to the world root. SELECT and DRAGANDDROP
     * cursors only get sensors here, and any other type gets neither sensors nor attachment.
     */
    private void setVisualComponent(ActiveVisualComponent visualComp) {
        this.visual = visualComp;
        if (getData().getCursorType() == CursorData.CursorType.INSERT) {
            // put into world for placement
            boolean flag = initSensors();
            if (!flag)
                return;
            VisualHandle handle = world.getWorldComponent().getVisual().getRootHandle();
            // we add Visual to this Handle
            visualComp.addToNode(handle);
        }
        if (getData().getCursorType() == CursorData.CursorType.SELECT || getData().getCursorType() == CursorData.CursorType.DRAGANDDROP) {
            // setup drag and init mover
            initSensors();
        }

    }

    protected boolean hasVisual() {
        return visual != null;
    }

    protected CursorData getData() {
        return data;
    }

    public String getID() {
        return CURSOR_ID;
    }

    /**
     * With no drag sensor it returns false before anything is registered, leaving hasDragger false
     * and moveCalculator null. Otherwise it returns true once the drag handle exists, whatever the
     * individual listener registrations returned.
     */
    private boolean initSensors() {
        rotateSensorHandle = visual.getHandle(ROTATESENSORNODE_ID, false); // is optional;
        sensorHandle = visual.getHandle(DRAGSENSORNODE_ID, false);
        if (sensorHandle == null) {
            if (getData().getCursorType() == CursorData.CursorType.INSERT) {
                logger.error("visual does not have a sensorHandle : {}", DRAGSENSORNODE_ID);
            } else {
                logger.warn("visual does not have a sensorHandle : {}", DRAGSENSORNODE_ID);
            }
            return false;
        }
        initTouchSensor(); // optional
        boolean ok = initTranslateDrag();
        if (rotateSensorHandle != null) {
            ok |= initRotateDrag();
        }
        moveCalculator = new MoveCalculator();
        hasDragger = true;
        return true;
    }

    /**
     * The touch sensor is observed for hover and touch time on this cursor. A node that is not a
     * SensorNode makes the cast fail, and the error is logged rather than propagated.
     */
    private void initTouchSensor() {
        try {
            VisualHandle touchsensorHandle = visual.getHandle(TOUCHSENSORNODE_ID, false);
            if (touchsensorHandle != null) {
                SensorNode tnode = (SensorNode) touchsensorHandle.getNode();

                tnode.observeIsOver(this);
                tnode.observeTouchTime(this);
            } else {
                logger.warn("not observing click for DragSensors : {}", this);
            }
            return;
        } catch (ClassCastException cce) {
            logger.error("specified node '{}' not a sensor : {}", TOUCHSENSORNODE_ID, sensorHandle.getNode().nodeInfo());
        }
    }

    /**
     * Registers the shared translator for translation and this cursor for hover on the drag sensor
     * node. It returns false when that node is absent or is not a SensorNode.
     */
    private boolean initTranslateDrag() {
        try {
            SensorNode dnode = (SensorNode) sensorHandle.getNode();
            if (dnode == null) {
                logger.warn("sensor handle node not available or ready");
                return false;
            }
            if (translator == null) {
                translator = new Dragable() {
                    @Override
                    public void translation(float[] trans) {
                        if (dragEnabled)
                            moved(trans);
                    }

                    @Override
                    public void rotation(float[] rot) {
                        if (dragEnabled)
                            rotated(rot);
                    }

                    @Override
                    public String toString() {
                        return Cursor.this.toString();
                    }
                };
            }
            dnode.observeTranslation(translator);
            dnode.observeIsOver(this);
            return true;
        } catch (ClassCastException cce) {
            logger.error("specified node not a sensor : {}", sensorHandle.getNode().nodeInfo());
            return false;
        }
    }

    /**
     * Also refreshes the visual, so the cursor must still have a visual when this is called.
     */
    protected final void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
        updateVisual();
    }

    /**
     * Only rotation is observed on this node, and this cursor is added again as a hover observer.
     */
    private boolean initRotateDrag() {
        try {
            SensorNode dnode = (SensorNode) rotateSensorHandle.getNode();
            if (dnode == null) {
                logger.warn("sensor handle node not available or ready");
                return false;
            }
            if (translator == null) {
                translator = new Dragable() {
                    @Override
                    public void translation(float[] trans) {
                        moved(trans);
                    }

                    @Override
                    public void rotation(float[] rot) {
                        rotated(rot);
                    }

                    @Override
                    public String toString() {
                        return Cursor.this.toString();
                    }
                };
            }
            dnode.observeRotation(translator);
            dnode.observeIsOver(this);
            return true;
        } catch (ClassCastException cce) {
            logger.error("specified node not a sensor : {}", rotateSensorHandle.getNode().nodeInfo());
            return false;
        }
    }

    /**
     * Removes listening from the drag, touch and rotate sensor nodes and clears their handles. The
     * translator is dropped only when the drag node exists. The touch lookup reads visual, so this
     * has to run while the visual is still set.
     */
    private void cleanupDrag() {
        if (sensorHandle != null) {
            SensorNode dnode = (SensorNode) sensorHandle.getNode();
            if (dnode != null) {
                dnode.removeListening();
                translator = null;
            }
            VisualHandle touchsensorHandle = visual.getHandle(TOUCHSENSORNODE_ID, false);
            if (touchsensorHandle != null) {
                SensorNode tnode = (SensorNode) touchsensorHandle.getNode();
                tnode.removeListening();
            }
            sensorHandle = null;
        }
        if (rotateSensorHandle != null) {
            SensorNode rnode = (SensorNode) rotateSensorHandle.getNode();
            if (rnode != null)
                rnode.removeListening();
            rotateSensorHandle = null;
        }
        moveCalculator = null;
    }

    /**
     * Does nothing until initSensors has succeeded.
     */
    protected void setRotationOffset(Rotation offset) {
        if (!hasDragger)
            return;
        moveCalculator.setRotationOffset(offset);
    }

    /**
     * The raw sensor translation goes through moveCalculator, and the resulting relative array
     * goes to the mover. When the mover reports that it did not move, the calculator is reset
     * before the next drag event.
     */
    public synchronized void moved(float[] move) {
        logger.trace("moved : {}", move);
        float[] relative = moveCalculator.toRelative(move);
        boolean moved = getMover().move(relative);
        if (!moved)
            moveCalculator.reset();
    }

    /**
     * Safe to call on cursors whose sensors were never set up or were cleaned up.
     */
    protected final void resetMoveCalculator() {
        if (moveCalculator != null)
            moveCalculator.reset();
    }

    /**
     * Mirrors moved for rotation, passing the relative rotation to the mover's turn(float[]) and
     * resetting the calculator when the turn is refused.
     */
    public void rotated(float[] rot) {
        logger.info("PROTOTYPING 17777 - rotated called on cursor : " + rot);
        float[] relative = moveCalculator.toRelativeRotation(rot);
        boolean moved = getMover().turn(relative);
        if (!moved)
            moveCalculator.reset();
    }

    /**
     * Hiding also clears picked. For example, show(false) followed by show(true) brings the cursor
     * back without its pick colour.
     */
    public void show(boolean flag) {
        if (!flag)
            picked = false;
        isvisual = flag;
        updateVisual();
    }

    /**
     * Only sets the picked highlight; dragEnd or show(false) clears it.
     */
    @Override
    public void pick(double time) {
        // our simple pickable sensor (used for visual effects)
        showPicked(true);
    }

    @Override
    public void mouseOver(boolean isOver, double time) {
        // The event carries the world's current component and the fixed "cursor" sensor ID, not
        // the component this cursor belongs to.
        PickEvent event = new PickEvent(isOver ? PickType.MOUSEOVER_IN : PickType.MOUSEOVER_OUT, world.getCurrentComponent(), getID());
        world.sendPickEvent(event);
    }

    /**
     * Press and release map onto dragBegin and dragEnd, which subclasses override to change drag
     * behaviour.
     */
    @Override
    public void mousePressed(boolean isDown, double time) {
        if (isDown)
            dragBegin();
        else
            dragEnd();
    }

    /**
     * Marks the cursor picked, locks snapping (dragEnd unlocks it), runs the recalibrate hook, and
     * only then tells listeners the drag began.
     */
    protected void dragBegin() {
        showPicked(true);
        world.lockOnSnap(true);
        recalibrate();

        PickEvent event = new PickEvent(PickType.DRAG_BEGIN, world.getCurrentComponent(), getID());
        world.sendPickEvent(event);
    }

    protected void dragEnd() {
        showPicked(false);
        world.lockOnSnap(false);
        PickEvent event = new PickEvent(PickType.DRAG_END, world.getCurrentComponent(), getID());
        world.sendPickEvent(event);
    }

    /**
     * Empty hook for subclasses, run inside dragBegin before the DRAG_BEGIN event is sent.
     */
    protected void recalibrate() {

    }

    private void showPicked(boolean flag) {
        picked = flag;
        updateVisual();
    }

    /**
     * Visibility comes from isvisual; the colour item, if any, is on exactly while picked is true.
     * Requires a non-null visual.
     */
    private void updateVisual() {
        visual.show(isvisual);
        // change color if its used for selecting
        if (pickcolor != null) {
            pickcolor.setOn(picked);
        } else
            logger.trace(DebugController.TEST, "no pickcolor");
    }

    /**
     * Select colours aimed at the owner are skipped. Each other entry creates an item and replaces
     * the previous one, so with several such entries only the last one is toggled.
     */
    private void initColors() {
        for (CursorData.SelectItemData sel : data.getSelectColors()) {
            if (!sel.targetIsOwner()) {
                SelectItem item = SelectItem.createSelectItem(visual, sel);
                pickcolor = item; // use if selected and not default
            }
        }
    }

    /**
     * No-op when no visual was created.
     */
    protected final void activateVisualEffect(BaseComponent comp) {
        if (hasVisual())
            visual.activateEffect(comp);
    }

    /**
     * No-op when no visual was created.
     */
    protected final void removeVisualEffect() {
        if (hasVisual())
            visual.removeEffect();
    }

    /**
     * adds or removes the visual component from given parent
     */
    protected final void attachVisuallyTo(VisualHandle parent, boolean attach) {
        // The parent's node must be a GroupingNode, or the cast throws. Attaching sets the visual
        // visible before adding its root node; detaching removes the node first and then sets it
        // invisible.
        GroupingNode parentNode = (GroupingNode) parent.getNode();
        VisualNode visualRootNode = visual.getRootHandle().getNode();
        if (attach) {
            visual.externalSetVisible(attach);
            parentNode.addChild(visualRootNode); // add childNode
        } else {
            parentNode.removeChild(visualRootNode); // removes rootnode
            visual.externalSetVisible(attach);
        }

    }

    /**
     * returns true if the cursor should be visible
     */
    public boolean isEnabled() {
        // An insert cursor counts as enabled only while picked; every other type is always
        // enabled.
        if (isInsertCursor()) {
            return picked;
        }
        return true;
    }

    /**
     * Overridable hook; the base class and DragAndDropCursor both return the standard mover.
     */
    public Movable getMover() {
        return getStandardMover();
    }

    /**
     * Builds one CursorMover over the current visual and keeps it until cleanup.
     */
    protected Movable getStandardMover() {
        if (mover == null)
            mover = new CursorMover(visual);
        return mover;
    }

    /**
     * Delegates to the visual, so a visual must exist.
     */
    public CoordSys getCoordinates() {
        return visual.getCoordinates();
    }

    protected void setCoordinates(CoordSys coord) {
        visual.setCoordinates(coord);
    }

    /**
     * returns true if this cursor is used to insert components into world
     */
    public boolean isInsertCursor() {
        return getData().getCursorType() == CursorData.CursorType.INSERT;
    }


    /**
     * cleanupDrag runs first because it still reads the visual to find the touch sensor; only then
     * are the visual, mover and colour released.
     */
    public void cleanup() {
        cleanupDrag();
        mover = null;
        if (visual != null) {
            visual.cleanUp();
            visual = null;
        }
        pickcolor = null;
    }

    /**
     * human readable form of this object
     */
    @Override
    public String toString() {
        // The type is the enum name in lower case, so INSERT is shown as "insert".
        String type = data.getCursorType().name().toLowerCase();
        String handle = data.getHandleID();
        String plug = data.getPlugID();
        String vis = data.getVisual();
        String msg = data.getMessage();

        MoreObjects.ToStringHelper tsh = MoreObjects.toStringHelper(this)
            .add("type", type)
            .add("hid", handle)
            .add("plug", plug)
            .add("visual", vis)
            .add("msg", msg);
        return tsh.toString();
    }

    /**
     * factory method
     */
    public static SelectCursor createSelectCursor(ComponentState comp, CursorData data) {
        // SELECT gives a SelectCursor and DRAGANDDROP a DragAndDropCursor, which is a SelectCursor
        // subclass. Every other type, INSERT included, is logged and returns null.
        switch (data.getCursorType()) {
        case SELECT :
            return new SelectCursor(comp, data);

        case DRAGANDDROP :
            return new DragAndDropCursor(comp, data);

        default:
            logger.error("Unhandled type of cursor '{}'", data.getCursorType());
        }
        return null;
    }

    /**
     * Always builds a SelectCursor on the world component, whatever cursor type the data names.
     */
    public static SelectCursor createSelectCursor(World world, CursorData data) {
        return new SelectCursor(world.getWorldComponent(), data);
    }

    /**
     * factory method
     */
    public static Cursor createInsertCursor(World world, CursorData data) {
        // No type check is made here; the insert-specific attachment and isEnabled rule apply only
        // if the data's type is INSERT.
        return new Cursor(world, data);
    }

}
