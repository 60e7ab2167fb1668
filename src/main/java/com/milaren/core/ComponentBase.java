package com.milaren.core;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Component;
import com.milaren.core.api.Dataset;
import com.milaren.core.api.StateValue;
import com.milaren.core.connection.Connection;
import com.milaren.core.connection.ConnectionFactory;
import com.milaren.core.event.PickEvent;
import com.milaren.core.event.PickType;
import com.milaren.core.event.StructureEventGenerator;
import com.milaren.core.event.StructureListener;
import com.milaren.core.geometry.GeometryData;
import com.milaren.core.proto.ComponentClassType;
import com.milaren.core.proto.ComponentType;
import com.milaren.core.proto.VisualData;
import com.milaren.core.state.BaseVar;
import com.milaren.core.state.RoleVar;
import com.milaren.util.Pickable;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.Vector3f;
import com.milaren.visual.VisualController;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.VisualNode;
import com.milaren.visual.component.VisualComponent;
import com.milaren.visual.component.VisualSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ComponentBase extends ComponentInfo implements Pickable {
    private static final Logger logger = LoggerFactory.getLogger(ComponentBase.class);
    public static final String MAIN_VISUAL_NAME = "visual";
    private final World world;
    private VisualComponent visual;
    /**
     * Stays null until init() and again after dispose(). Listener registration and connection
     * events need init() to have completed first.
     */
    private StructureEventGenerator structureEventGenerator = null;
    /**
     * Created in init(). Every structural query delegates here, so those queries need init() to
     * have run.
     */
    private StructuralComponent struct = null;
    private boolean hasWorldAsMaster = false;
    private final StructuralControllerProvider structuralControllerProvider;
    private DeleteMode deleteMode = DeleteMode.defaultMode();
    private DragMode dragMode = DragMode.ALWAYS;
    public static final char DELIMETER_ROLEPATH = ':';
    public enum DeleteMode {
        ALWAYS("always"),
        NEVER("never"),
        LINKCHAIN_HEAD_AND_TAIL("linkchain_ends"),
        LINKCHAIN_TAIL("linkchain_tail"),
        SUB_PARENTALLOW("legal"),
        VARVALUE("varvalue"), //Not yet implemented
        NO_CHILDREN("nochildren")
        ;
        private String name;
        private DeleteMode(String name) {
            this.name = name;
        }
        /**
         * Matches the lowercase config names, which differ from the constant names. For example
         * "legal" gives SUB_PARENTALLOW and "linkchain_ends" gives LINKCHAIN_HEAD_AND_TAIL.
         * Matching is case-sensitive, and it returns null when nothing matches.
         */
        public static DeleteMode fromString(String value) {
            for (DeleteMode mode : values()) {
                if (mode.name.equals(value)) {
                    return mode;
                }
            }
            return null;
        }
        static DeleteMode defaultMode() {
            return ALWAYS;
        }
    }
    private static final String EXTRADATA_ID_DELETEMODE = "deletemode";

    public enum DragMode {
        ALWAYS, // always allowed to drag (not necesarily move)
        NEVER // never allowed to drag
    }

    public ComponentBase(World world, ComponentType typeData, int idNumber, String id) {
        super(typeData, idNumber, id);
        // The world must be assigned before initDeleteMode runs, because the delete mode lookup
        // reads the world's extra data.
        this.world = world;
        this.structuralControllerProvider = new StructuralControllerProvider();
        // Runs in the constructor, before init(), so it must not touch struct or visual.
        initDeleteMode();
    }

    public void init() throws Exception {
        ComponentType type = getTypeData();
        logger.debug(DebugController.SUBIN, "number : " + getIDNumber() + ", type " + type.getID());
        initStructure();
        initVisual(type);
        logger.debug(DebugController.SUBOUT, "node {} constructed", getID());
        // Created last, so if initVisual throws, the generator stays null.
        structureEventGenerator = new StructureEventGenerator();
    }

    private void initStructure() {
        struct = new StructuralComponent((ComponentState) this);
    }

    private final void initVisual(ComponentType typedata) throws Exception {
        VisualData visualData = typedata.getVisualData(MAIN_VISUAL_NAME);
        // A type without a "visual" entry leaves visual null. Callers must check hasVisual()
        // before using getVisualComponent().
        if (visualData == null) {
            return;
        }
        VisualController visualController = world.getVisualController();
        // Node names are scoped by component and visual id. For example, component "c1" with
        // visual "v" gives owner "c1:v" and main node "c1:v:mainnode".
        String owner = getID() + ":" + visualData.getID();
        VisualNode main = visualController.getVisualNode(visualData, owner + ":" + "mainnode");
        if (main == null) {
            throw new IllegalArgumentException("Could not get nodes from Proto: " + visualData);
        }
        GeometryData geodata = typedata.getGeometry();
        Vector3f offset = null;
        if (geodata.offset != null) {
            offset = new Vector3f(geodata.offset);
        }
        visual = new VisualComponent(main, visualController, visualData, owner, this, offset);
    }

    @Override
    public final void pick(double time) {
        // Unpicking the sensor and picking both run while visual updates are disabled, so their
        // changes are applied together once updates are re-enabled.
        getWorld().getVisualController().disableUpdates();
            unPickSensor();
            pick(true);
        getWorld().getVisualController().enableUpdates();
    }

    /** 
     * If the component is/was a SensedComponent, it must be 
     * reset to make sure it is not disapearing/hiden when picked 
     */
    abstract void unPickSensor();

    public final void pick() {
        pick(false);
    }

    public final void pick(boolean fromGui) {
        // A PARTOF component hands the pick on to its master, recursively up the chain. Without a
        // master it logs a warning and picks itself.
        if (getClassType() == ComponentClassType.PARTOF) {
            if (hasMaster()) {
                ComponentBase parent = (ComponentBase) getMaster();
                logger.trace(DebugController.MARK, "found a 'partof'-component. Picking 'parent' : {}/{}", this, parent);
                parent.pick(fromGui);
                return;
            } else {
                logger.warn("found a 'partof'-component, but found no parent : {}", this);
            }
        }
        world.componentPicked(this, fromGui);
    }

    @Override
    public final void mouseOver(boolean isover, double time) {
        getWorld().sendPickEvent(new PickEvent(isover ? PickType.MOUSEOVER_IN : PickType.MOUSEOVER_OUT, this, getID()));
    }

    @Override
    public void mousePressed(boolean isDown, double time) {
    }

    ////////////////////////////////////////////////////
    // // visual graph handling // ////////////////////
    ////////////////////////////////////////////////////

    /**
     * This should only be called from ComponentState when the Component is
     * added to the ordinary scenegraph.
     */
    public final void addToNode(VisualHandle parentnode) {
        visual.addToNode(parentnode);
    }

    /**
     * This should only be called from ComponentState when the Component is
     * removed from its parent.
     */
    public void removeFromParentNode() {
        if (visual != null) {
            visual.removeFromParentNode();
        }
    }
    
    ///////////////////////////////////////////////////////
    //// structure handling. 
    ///////////////////////////////////////////////////////

    @Override
    public boolean isChild() {
        return hasParent();
    }

    @Override
    public boolean isSublinked() {
        return hasLinkParent();
    }

    /**
     * 
     * @return <code>true</code> if <code>this</code> is part of a structure
     */
    public boolean hasParent() {
        return struct.hasParent();
    }

    /**
     * 
     * @return the parent in a "ordinary connect" relation with <code>this</code><br>
     * <code>null</code> is no parent exists
     */
    @Override
    public BaseComponent getParent() {
        return struct.getParentComponent();
    }
    
    /**
     * @return The "sublink parent", i.e. the component being the
     * root-component in the sublinked-chain<br>
     * If no link-parent exists, <code>null</code> is returned
     */
    @Override
    public GenericComponent getLinkParent() {
        return struct.getLinkParent();
    }

    /**
     * @return the id of the structural parent<br>
     * <code>null</code> if no parent
     */
    @Override
    public String getParentID() {
        if (!hasParent()) {
            return null;
        }
        return getParent().getID();
    }

    private boolean isLinkOwner() {
        return (getClassType() == ComponentClassType.LINKOWNER);
    }

    @Override
    public List<Component> getLinkMesh() {
        // Non-link components get an immutable empty list. A link owner concatenates the meshes of
        // its sublinked children. A link member builds its own mesh, which is copied into a List
        // of Component because the element types differ.
        if (!isLinkClass() && !isLinkOwner()) {
            return Collections.<Component> emptyList();
        }
        ComponentBase linkmember = this;
        if (isLinkOwner()) {
            List<Component> result = new ArrayList<Component>();
            for (Component subchild : struct.getSubLinked()) {
                List<Component> temp = ((ComponentBase)subchild).getLinkMesh();
                result.addAll(temp);
            }
            return result;
        } else {
            List<ComponentBase> temp = new ArrayList<ComponentBase>();
            List<Component> mesh = new ArrayList<Component>();
            linkmember.buildLinkMesh(temp);
            mesh.addAll(temp);
            return mesh;
        }
    }
    
    public List<Component> getLineComponents() {
        if (isLinkOwner()) {
            return ((ComponentState)this).getLineController("").getLineComponents();
        }
        if (hasLinkParent()) {
            return ((ComponentBase)(getLinkParent())).getLineComponents();
        }
        // Null when the component is neither a link owner nor under a link parent.
        return null;
    }

    @Override
    public boolean isAncestor(BaseComponent ancestor) {
        // A component counts as its own ancestor. The link parent is followed in preference to the
        // ordinary parent.
        if (this == ancestor) {
            return true;
        }
        if (hasLinkParent()) {
            return ((ComponentBase)getLinkParent()).isAncestor(ancestor);
        }
        if (hasParent()) {
            return ((ComponentBase) getParent()).isAncestor(ancestor);
        }
        return false;
    }

    /**
     * @return the topmost structural component<br>
     * <code>this</code>, if
     * <ul><li>
     * <code>this</code> is not a link-component and there is no parentcomponent
     * </li><li>
     * <code>this</code> is a sublinked component and there is no linkparent
     * </ul>
     */
    @Override
    public BaseComponent getStructuralRoot() {
        if (isStructuralRoot()) {
            return this;
        }
        // The link parent is returned as is, without asking it for its own root.
        if (hasLinkParent()) {
            return getLinkParent();
        }
        if (hasParent()) {
            if (!getParent().isComponent()) {
                logger.error("found a non-component parent - not implemented");
                return getParent();
            }
            return ((ComponentBase)getParent()).getStructuralRoot();
        }
        logger.error(DebugController.DEV, "getStructuralRoot - unhandled situation. '{}' is not structural root, nor has parent or linkparent.", this);
        // Falls back to the world component when no parent or link parent can be followed.
        return getWorld().getWorldComponent();
    }

    /**
     * @return <code>true</code> if this is the topmost component of the
     * strucural hierarchy, i.e. if one of the two conditions are true:
     * <ul>
     * <li>
     * <code>this</code> is not a link-component and there is no parent
     * <li>
     * <code>this</code> is a sublinked component (linked, but not the first
     * linked component) and there is no link-parent
     * </ul>
     */
    private boolean isStructuralRoot() {
        // For link classes only the link parent decides, and any ordinary parent is ignored.
        if (isLinkClass()) {
            if (hasLinkParent()) {
                return false;
            } else {
                return true;
            }
        }
        if (!hasParent()) {
            return true;
        }
        return false;
    }

    /**
     * @return the list of all structural distinct (one exception) descendants<br/>
     * I.e. all components that are descendants with no knowledge about link-ownerships
     */
    @Override
    public List<Component> getDescendants() {
        // Depth-first, with each child listed before its own descendants. A link owner also
        // appends every member of its link mesh followed by that member's descendants.
        List<Component> result = new ArrayList<Component>();
        List<Component> children = getChildren();
        for (Component component : children) {
            result.add(component);
            result.addAll(component.getDescendants());
        }
        if (isLinkOwner()) {
            List<Component> submesh = getLinkMesh();
            if (submesh != null) {
                for (Component component : submesh) {
                    result.add(component);
                    result.addAll(component.getDescendants());
                }
            }
        }
        return result;
    }


    /**
     * @return An identification of the Component as seen relative to its parent<br/>
     * This might be:
     * <ul><li>
     * 'free' if <code>this</code> has no parent
     * </li><li>
     * name of parents parent-variable, if <code>this</code> has parent
     * </li><li>
     * a word depending on if <code>this</code> is a head or the tail in a link-mesh<br/>
     * If it's not a head/tail, "linked" is returned
     * </ul>
     */
    @Override
    public String getRole() {
        // Link mesh position takes precedence over any parent variable.
        if (isLinkMeshed()) {
            if (isRootOfLinkMesh()) {
                return "head of links";
            } else if (isLeafOfLinkMesh()) {
                return "tail of links";
            } else {
                return "linked";
            }
        }
        if (!isChild()) {
            return "free";
        }
        return struct.getParentVar().getID();
    }

    /**
     * Returns a string that identifies the "role-path" of <code>this</code> from the structural root component.<p/>
     * The role-path is a by ":" separated list of roles of the ancestors of <code>this</code><br/>
     * E.g., the role path returned from a chair-component could be
     * "chair:supports:leftsupport"
     * 
     * @return A identification of the path from the top of the structure to <code>this</code>
     */
    @Override
    public String getRolePath() {
        // A structural root or a link class ends the path with its type id. Otherwise the path is
        // the parent's path plus ':' plus this role. For example, parent path "chair" and role
        // "supports" give "chair:supports".
        if (isStructuralRoot()) {
            return getTypeID();
        }
        if (isLinkClass()) {
            return getTypeID();
        }
        if (!getParent().isComponent()) {
            logger.error("found a non-component parent - not implement");
            return getParent().getID();
        }
        return ((ComponentBase)getParent()).getRolePath() + DELIMETER_ROLEPATH + getRole();
    }

    /**
     * Like getRolePath, but it follows the master chain instead of the structural parent.
     */
    public String getGeometricPath() {
        if (!hasMaster()) {
            return getTypeID();
        }
        if (!getMaster().isComponent()) {
            logger.error("found a non-component parent - not implement");
            return getMaster().getID();
        }
        return ((ComponentBase) getMaster()).getGeometricPath() + DELIMETER_ROLEPATH + getRole();
    }

    /**
     * @return <code>true</code> if this component has a link to another component<br/>
     * Still, one or more linked components might itself be unlinked eventually.
     */
    protected boolean isLinkMeshed() {
        return struct.isLinkMeshed();
    }
    /**
     * @return <code>true</code> if this component has a link to another component<br/>
     * and that the link to parent is not active
     */
    protected boolean isRootOfLinkMesh() {
        return struct.isRootOfLinkMesh();
    }
    /**
     * @return <code>true</code> if this component has a link from another component<br/>
     * and that the link to the next component is not active
     */
    protected boolean isLeafOfLinkMesh() {
        return struct.isLeafOfLinkMesh();
    }

    ////////////////////////////////////////////////////////////
    //// STATE HANDLING
    ////////////////////////////////////////////////////////////

    /**
     * query the connector for information about the connection to the component-child with the id<br/>
     * If no connector-child with this id exists, null is returned
     * @return Null if no such child exists else the connection to the child
     */
    @Override
    public Connection getConnection(BaseComponent id) {
        return struct.getConnection(id);
    }

    /**
     * @return An iterator over all currently connected variables
     */
    @Override
    public Iterable<Connection> getConnections() {
        return struct.getConnections();
    }

    /**
     * Follows masters upward. If a master is not a component, it returns this rather than that
     * master.
     */
    public ComponentState getRoot() {
        if (!hasMaster()) {
            return (ComponentState)this;
        } else {
            GenericComponent master = getMaster();
            if (master.isComponent()) {
                return ((ComponentBase)master).getRoot();
            } else {
                return (ComponentState)this;
            }
        }
    }

    @Override
    public BaseComponent getGeometricRoot() {
        return getRoot();
    }

    /**
     * @return <code>true</code> if a (one) master is set in this Component
     */
    @Override
    public final boolean hasMaster() {
        return struct.hasMaster();
    }

    /**
     * Same test as hasMaster().
     */
    public final boolean isSlave() {
        return struct.hasMaster();
    }

    /**
     * @return the master(specific) component-object if some component is master, otherwise null
     */
    @Override
    public GenericComponent getMaster() {
        if (!hasMaster()) {
            return null;
        }
        return (GenericComponent)struct.getMasterComponent();
    }

    /**
     * @return A List of all components that has dependencies (to move) with this component<br>
     * Order is unspecified
     */
    public List<ComponentState> getVisualChildren() {
        return struct.getVisualChildren();
    }

    /**
     * @return A List of all components that has dependencies (to move) with this component<br>
     * Order is unspecified
     */
    @Override
    public List<Component> getChildren() {
        return struct.getChildren();
    }

    /**
     * The other component is passed to the factory first and this one second. Any exception is
     * logged and reported as false.
     */
    public final boolean connectTo(Component other) {
        logger.debug(DebugController.SUBIN, "connectTo called : {}", other);
        boolean flag = true;
        try {
            Connection con = new ConnectionFactory().create((ComponentState) other, (ComponentState) this);
            flag = con.connect();
            logger.debug(DebugController.SUBOUT, "succes={}", flag);
            return flag;
        } catch (Exception e) {
            logger.error("connectTo " + getID(), e);
            logger.debug(DebugController.SUBOUT, "failed connecting {} to {}", this, other);
            return false;
        }
    }

    public final boolean disconnectFrom(ComponentBase other) {
        logger.debug(DebugController.SUBIN, "disconnectFrom called : {}", other);
        try {
            // If there is no connection to the other component, the resulting exception ends in
            // the catch block, which returns false.
            Connection con = getConnection(other);
            if (! con.isConnected()) {
                logger.error("not able to disconnect {} from {}. The Connection is not connected", this, other);
                logger.debug(DebugController.SUBOUT, "disconnectFrom");
                return false;
            }
            // The flag is raised only around this explicit disconnect and lowered again
            // afterwards, so a disconnect through this path does not delete this component as a
            // disconnect from the parent otherwise might.
            struct.notDeleteOnDisconnectParent(true);
            boolean flag =  con.disconnect();
            struct.notDeleteOnDisconnectParent(false);
            logger.debug(DebugController.SUBOUT, "disconnectFrom");
            return flag;
        } catch (Exception e) {
            logger.error("disconnectFrom " + getID(), e);
            logger.debug(DebugController.SUBOUT, "disconnectFrom");
            return false;
        }
    }

    /**
     * 
     * @param role the role variable whose component is disconnected
     * @return <code>true</code> on success
     */
    @Override
    public final boolean disconnectRole(String role) {
        // The role must name an existing RoleVar whose value is not NONE. Once the disconnect is
        // requested, this returns true whatever disconnectFrom reports.
        BaseVar var = getStateVector().getVar(role);
        if (var == null) {
            logger.error("the specified role {} is not a variable on {}", role, this);
            return false;
        }
        if (! (var instanceof RoleVar) ) {
            logger.error("the specified role {} is not a component variable on {}", role, this);
            return false;
        }
        if (var.isNone()) {
            logger.error("unable to disconnect {} from {}. The variable has value {}", role, this, StateValue.NONE);
            return false;
        }
        ComponentBase other = (ComponentBase) ((RoleVar)var).getComponentValue();
        other.disconnectFrom(this);
        return true;
    }

    /**
     * This method should remove the master-state on this component.
     * WITHOUT moving the link-slave-trace. The link should be "freed".
     * @return <code>true</code> if <code>con</code> was the master connection
     */
    public boolean freeMaster(Connection con) {
        // Compared by identity, so only the exact master connection object is accepted.
        if (struct.getMasterConnection() != con) {
            logger.error("called on a connection other than the master : {}", this);
            return false;
        }
        logger.trace(DebugController.TEST, "called on : {}", con);
        struct.freeMaster(con);
        pick();
        return true;
    }

    public void clearMaster() {
        struct.clearMaster();
    }

    /**
     * Connection is properly set up.
     * If this is the newly connected CHILD and this component has World as master, then disconnect from world.
     */
    public final void connect(Connection con) {
        // World mastery is dropped only when this component is the child of the new connection.
        // World motion is released before the structure records the connection.
        if (hasWorldAsMaster() && con.isChild(this)) {
            world.disconnectMotion((ComponentMove)this);
            setWorldAsMaster(false);
        }
        struct.connect(con);
    }

    /**
     * <code>connection</code> is still properly set up<br/>
     */
    public final void disconnect(Connection con) {
        // The pre-event runs while the connection is still in the structure, because
        // lostDescendant walks up through the parent chain. The post-event runs after the
        // structure has been updated.
        fireDisconnectionEvent_pre(con);
        struct.disconnect(con);
        fireDisconnectionEvent_post(con);
    }

    /**
     * <code>connection</code> is properly set up
     */
    public final void fireConnectionEvent(ComponentState parent, ComponentState child) {
        // Only the child side of a connection reports the new descendant. It uses a one-element
        // list when the parent is its ordinary parent, and the link mesh when it hangs under a
        // link parent. Listeners are notified on every call, whichever side this component is on.
        if (this == child) {
            if (struct.hasParent() && struct.getParentComponent() == parent) {
                parent.newDescendant(Collections.singletonList((ComponentBase)this));
            } else if (struct.hasLinkParent()) {
                struct.getLinkParent().newDescendant(linkMeshFrom(parent, child));
            }
        }
        structureEventGenerator.fireAddedConnection(parent, child);
    }

    /**
     * Builds the list of mesh members reached from the child. The parent is put in first and
     * removed again, so it never appears in the result. If this component is not a child of a link
     * owner but some member of the mesh is, the result shrinks to an immutable list holding only
     * this component.
     */
    private List<ComponentBase> linkMeshFrom(ComponentBase parent, ComponentBase child) {
        List<ComponentBase> mesh = new ArrayList<ComponentBase>();
        mesh.add(parent);
        child.buildLinkMesh(mesh);
        mesh.remove(parent);
        if (!isChildOfLinkOwner() && containsChildOfLinkOwner(mesh)) {
            mesh = Collections.singletonList((ComponentBase)this);
        }
        return mesh;
    }

    private boolean containsChildOfLinkOwner(List<ComponentBase> list) {
        for (ComponentBase c : list) {
            if (c.isChildOfLinkOwner()) {
                return true;
            }
        }
        return false;
    }

    private void fireDisconnectionEvent_pre(Connection con) {
        if (con.isChild(this)) {
            if (struct.hasParentConnection() && con == struct.getParentConnection()) {
                con.getParentAsComponent().lostDescendant(Collections.singletonList((ComponentBase)this));
            } else if (struct.hasLinkParent()) {
                struct.getLinkParent().lostDescendant(linkMeshFrom(con.getParentAsComponent(), con.getChildAsComponent()));
            }
        }
    }

    private void fireDisconnectionEvent_post(Connection con) {
        structureEventGenerator.fireRemovedConnection(con.getParent(), con.getChild());
    }

    /**
     * default implement - called when this component is parent in a new connection<br/>
     * It forwards the event to the parent-component, ending at the root-component of the structure<br/><br/>
     * Then, it should do whatever internal handling is needed to prepare for future moving of the Descendants<br/>
     * @param childMesh Contains the related child-component at index 0 and all sublinks if child is a start-link
     */
    protected void newDescendant(List<ComponentBase> childMesh) {
        // The event is forwarded to the ordinary parent in preference to the link parent, and it
        // stops at a component that has neither.
        if (hasParent()) {
            ((ComponentBase)getParent()).newDescendant(childMesh);
        } else if (hasLinkParent()) {
            struct.getLinkParent().newDescendant(childMesh);
        }
    }

    /**
     * @param childMesh Contains the related child-component at index 0 and all sublinks if child is a start-link
     */
    protected void lostDescendant(List<ComponentBase> childMesh) {
        // Checks for a parent connection rather than a parent component. That connection can still
        // be present while the parent is already gone, which is handled by the null check below.
        if (struct.hasParentConnection()) {
            if (getParent() == null) {
                logger.error(DebugController.DEV, "'hasParent'=true but parent-connection is cleaned up - called during 'delete'?");
                return;
            }
            logger.trace(DebugController.TEST, "call recursively : {}/{}", this, getParent());
            ((ComponentBase)getParent()).lostDescendant(childMesh);
        } else if (struct.hasLinkParent()) {
            struct.getLinkParent().lostDescendant(childMesh);
        }
    }

    public void copyXLockingConnections(ComponentBase other) {
        // Locking state is kept on the geometric root, so any component with a master forwards the
        // call there.
        if (hasMaster()) {
            ((ComponentBase)getRoot()).copyXLockingConnections(other);
            return;
        }
        struct.copyXLockingConnections(other.struct);
    }

    /**
     * 
     * @param con The connection being locking
     */
    public void addXLockingConnection(Connection con) {
        if (hasMaster()) {
            ((ComponentBase)getRoot()).addXLockingConnection(con);
            return;
        }
        struct.addXLockingConnection(con);
    }

    public void removeXLockingConnection(Connection con) {
        if (con == null) {
            logger.trace(DebugController.MARK, "removing all locking connections for {}", getID());
        } else {
            logger.trace(DebugController.MARK, "removing locking connection {}", con);
        }
        // Unlike the add and copy methods, this does not return after forwarding to the root, so
        // the connection is removed from both the root and this component's own structure. A null
        // connection removes all locking connections.
        if (hasMaster()) {
            ((ComponentBase)getRoot()).removeXLockingConnection(con);
        }
        struct.removeLockingConnection(con);
    }

    /**
     * updates own "not Xable"-state, as well as its descendants
     */
    public void updateXLockingConnections() {
        logger.trace(DebugController.MARK, "tests for locking connections on {}", getID());
        struct.updateXLockingConnections();
        // Recurses through the visual children, so the whole dependent subtree is refreshed.
        for (ComponentBase each : getVisualChildren()) {
            each.updateXLockingConnections();
        }
    }

    protected boolean isXLocked() {
        if (hasMaster()) {
            return ((ComponentBase)getRoot()).isXLocked();
        }
        return struct.isXLocked();
    }

    @Override
    public VisualSource getVisual() {
        return visual;
    }

    public final VisualComponent getVisualComponent() {
        return visual;
    }

    public final boolean hasVisual() {
        return visual != null;
    }

    @Override
    public final World getWorld() {
        return world;
    }

    /**
     * A missing setting keeps DeleteMode.ALWAYS. An unrecognized name, or VARVALUE, also falls
     * back to ALWAYS with an error logged.
     */
    private void initDeleteMode() {
        String deletemodestr = getDeleteModeFromExtraData();
        if (deletemodestr == null) {
            return;
        }
        deleteMode = DeleteMode.fromString(deletemodestr);
        if (deleteMode == null) {
            logger.error("deletemode unrecognized '{}'. Setting to default on {}", deletemodestr, this);
            deleteMode = DeleteMode.defaultMode();
        }
        if (deleteMode ==DeleteMode.VARVALUE) {
            logger.error("mode=varvalue not implemented yet. Replacing with default : {}", this);
            deleteMode = DeleteMode.defaultMode();
        }
    }

    /**
     * The component's own "deletemode" constant wins over the world's "deletemode" table. In the
     * table, the first entry whose key matches this actor type wins, so the result follows the
     * iteration order of the returned map.
     */
    private String getDeleteModeFromExtraData() {
        Dataset data = getExtraData();
        if (data != null && data.existConstant(EXTRADATA_ID_DELETEMODE)) {
            return data.getConstantValue(EXTRADATA_ID_DELETEMODE);
        }
        Dataset dataWorld = getWorld().getExtraData();
        if (dataWorld != null && dataWorld.existTable(EXTRADATA_ID_DELETEMODE)) {
            Map<String, String> deletemodes = dataWorld.getTableAsMap(EXTRADATA_ID_DELETEMODE);
            for (Map.Entry<String, String> entry : deletemodes.entrySet()) {
                String actorType = entry.getKey();
                String deleteMode = entry.getValue();
                if (isTypeOfActor(actorType)) {
                    return deleteMode;
                }
            }
        }
        return null;
    }

    ////////////////////////////
    //// delete handling 
    ////////////////////////////

    /**
     * @return <code>true</code> if the component is deletable at this time<br>
     * @TODO: When deleting component with subcomponents, should the children etc be deleteable before deleting the component?
     */
    @Override
    public final boolean canDelete() {
        // A component that is already being deleted, or is already dead, is never deletable,
        // whatever its mode.
        if (isDeleting()) {
            return false;
        }
        // status 9: already deleted
        if (getStatus() == STATUS_DEAD) {
            return false;
        }
        switch (deleteMode) {
            case ALWAYS:
                return true;
            case NEVER :
                return false;
            case NO_CHILDREN:
                return struct.getNumberOfChildren() == 0;
            case SUB_PARENTALLOW:
                if (!hasParent()) {
                    return true;
                }
                RoleVar pvar = struct.getParentVar();
                if (pvar == null) {
                    logger.error(DebugController.DEV, "has parent, but no parentvariable : {}" , this);
                    return true;
                }
                // Deletable only if the parent's role variable would accept NONE once this
                // component is gone.
                return pvar.isLegalValue(StateValue.NONE);
            case LINKCHAIN_TAIL :
                // Components that are not link classes, or are not in a mesh, have no head or tail
                // and are always deletable.
                if (!isLinkClass() || !isLinkMeshed()) {
                    return true;//Link-templates etc does not have tail nor head
                }
                return isLeafOfLinkMesh();
            case LINKCHAIN_HEAD_AND_TAIL :
                if (!isLinkClass() || !isLinkMeshed()) {
                    return true;
                }
                return isLeafOfLinkMesh() || isRootOfLinkMesh();
            case VARVALUE :
                logger.error("deletemode 'varvalue' not yet implemented : {}", this);
                return true;
            default:
                logger.error("deletemode '{}' not supported", deleteMode);
                return true;
        }
    }

    public void setDeleteMode(DeleteMode newMode) {
        this.deleteMode = newMode;
    }

    public DeleteMode getDeleteMode() {
        return deleteMode;
    }

    public StructuralComponent getStruct() {
        return struct;
    }

    /**
     * Setting STATUS_DELETING first makes a re-entrant call return at the guard above. The order
     * after that matters: structural teardown, visual detach, world motion release, removal from
     * the world, and STATUS_DEAD last.
     */
    protected void delete() {
        if (isDeleting()) {
            logger.trace(DebugController.MARK, "already deleting : {}", this);
            return;
        }
        logger.debug(DebugController.SUBIN, "deleting : {}", getID());
        // status 8: deleting, status 9: deleted
        setStatus(STATUS_DELETING);
        StructuralController controller = structuralControllerProvider.get(this);
        controller.delete();
        removeFromParentNode();
        if (hasWorldAsMaster()) {
            world.disconnectMotion((ComponentMove)this);
        }
        world.removeMe(this);
        setStatus(STATUS_DEAD);
        logger.debug(DebugController.SUBOUT, "deleting  - finished deleting : {}", this);
    }

    public DragMode getDragMode() {
        return dragMode;
    }

    public void setDragMode(DragMode mode) {
        this.dragMode = mode;
    }

    /**
     * Visual is cleared even when cleanUp is skipped, so hasVisual() is false afterwards.
     */
    void cleanupVisualComponent() {
        if (visual != null) {
            visual.cleanUp();
        }
        visual = null;
    }

    public void setWorldAsMaster(boolean flag) {
        hasWorldAsMaster = flag;
    }

    private boolean hasWorldAsMaster() {
        return hasWorldAsMaster;
    }

    @Override
    public final boolean isResetting() {
        // A component also counts as resetting for the whole time it is being deleted.
        return super.isResetting() || isDeleting();
    }

    protected void dispose() {
        // FIXME: cleanup should be consolidated between ComponentBase and ComponentState
        try {
            removeFromParentNode();
        } catch (Exception e) {
            logger.error("dispose.removeFromParentNode", e);
        }
        cleanupVisualComponent();
        struct.dispose();
        structureEventGenerator.cleanup();
        // After dispose, listener registration and connection events need a fresh init().
        structureEventGenerator = null;
    }

    @Override
    public final void addStructureListener(StructureListener listener) {
        structureEventGenerator.addStructureListener(listener);
    }

    @Override
    public void removeStructureListener(StructureListener listener) {
        structureEventGenerator.removeStructureListener(listener);
    }

    public void setLinkParentConnection(Connection con) {
        struct.setLinkParentConnection(con);
    }

    protected boolean isChildOfLinkOwner() {
        return struct.isChildOfLinkOwner();
    }

    protected boolean hasLinkParent() {
        return struct.hasLinkParent();
    }

    protected void buildLinkMesh(List<ComponentBase> mesh) {
        struct.buildLinkMesh(mesh);
    }

    void markLostLinkOwner() {
        getStruct().markLostLinkOwner();
    }

}
