package com.milaren.core.connection;

import com.milaren.core.ComponentState;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.connection.plug.Plug;
import com.milaren.core.state.RoleVar;
import com.milaren.util.Pair;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract connection between a parent and a child component, coupled via a
 * pair of plugs and the role variables controlling them.
 * <p>
 * Remark: we make connections only between two components.
 */

public abstract class Connection {

    private static final Logger logger= LoggerFactory.getLogger(Connection.class.getName());

    ComponentState parent;
    ComponentState child;



    // the variables and plugs coupled to this connection
    RoleVar parentvar= null;
    RoleVar childvar= null;
    Plug masterplug= null;
    Plug slaveplug= null;

    /**
     * Both start out so that a geometric flag alone makes the parent a master; setGeometric and
     * setMobilityFree change this after construction.
     */
    private boolean geometric= false;
    private boolean mobilityFixed= true;
    /** Kind of connection, see {@link Connection#isLink()} and the other type checks **/
    private final ConnectionType type;
    
    public static final int STATUS_READY= 1;
    public static final int STATUS_CONNECTED= 2;
    public static final int STATUS_NOT_READY= 4;
    public static final int STATUS_CONNECTING= 5;
    public static final int STATUS_DISCONNECTING= 6;


    public enum ConnectionType {
        SUB,
        LINK,
        SUBLINK,
        ASSOCIATION,
        /** not yet decided **/
        UNDEFINED,
        SUBSYSTEM
        ;

    }

    /**
     * Make a connection.
     * <p>
     * @param type - Connection-type
     * @param m - parent-component
     * @param s - child-component
     */
    protected Connection(ConnectionType type, ComponentState m, ComponentState s,
                         RoleVar pvar, RoleVar cvar,
                         Plug plg1, Plug plg2) {

        this.type= type;
        this.parent= m;
        this.child= s;


        this.parentvar= pvar;
        this.childvar= cvar;

        this.masterplug= plg1;
        this.slaveplug= plg2;

    }





    /**
     * After this every getter returns null, and isCrossLocking throws NullPointerException because
     * it dereferences child.
     */
    public void cleanUp() {
        parent= null;
        child= null;
        parentvar= null;
        childvar= null;
        masterplug= null;
        slaveplug= null;
    }


    /**
     * Make the actual connection.
     */
    public abstract boolean connect();

    /**
     * Break an actual connection.
     */
    public abstract boolean disconnect();

    /**
     * Indexed directly by the status code, e.g. STATUS_CONNECTED (2) gives "Connected" and
     * STATUS_DISCONNECTING (6) gives "Disconnecting"; indexes 0 and 3 have no constant in this
     * class.
     */
    private static final String[] STATUS_NAMES= {
        "Not set",
        "Ready",
        "Connected",
        "Broken",
        "Not Ready",
        "Connecting",
        "Disconnecting"
    };

    /**
     * A status outside 0..6 throws ArrayIndexOutOfBoundsException.
     */
    public static final String CONNECTIONSTATUS(int status) {
        return STATUS_NAMES[status];
    }

    private int status= STATUS_READY;
    
	public final int getStatus() { return status;}
    
    protected final void setStatus(int newstatus) { 
        status= newstatus;
    }


    public final boolean isLink() {
        return type==ConnectionType.LINK;
    }

    public final boolean isSub() {
        return type == ConnectionType.SUB ;
    }
    
    public final boolean isSubSystem() {
        return type==ConnectionType.SUBSYSTEM;
    }
    
    public final boolean isAssociation() {
        return type==ConnectionType.ASSOCIATION;
    }
    
    public final boolean isSubLink() {
        return type==ConnectionType.SUBLINK;
    }


    public final boolean isParent(BaseComponent comp) {
        return comp==parent;
    }
    
    public final boolean isChild(BaseComponent comp) {
        return comp==child;
    }
    
    public final boolean isInConnection(BaseComponent comp) {
        return isParent(comp) || isChild(comp);
    }

    /** @return true if component is the MASTER in this connection. False otherwise.
     * <p>
     * Geometric and mobilityFixed must BOTH be true for a master **/
    public final boolean isMaster(BaseComponent comp) {
		return isMobilityFixed() && isGeometric() && isParent(comp);
    }

    /** @return true if component is the SLAVE in this connection. False otherwise.
     * <p>
     * Geometric and mobilityFixed must BOTH be true for a slave **/
    public final boolean isSlave(BaseComponent comp) {
        return isMobilityFixed() && isGeometric() && isChild(comp);
    }

    public final boolean isConnected()   {
        return status==STATUS_CONNECTED;
    }

    public final boolean isDisconnecting() {
        return status==STATUS_DISCONNECTING;
    }

    public final boolean isReady() {
        return status==STATUS_READY;
    }


    /**
     * True for both READY and NOT_READY; CONNECTING, DISCONNECTING and CONNECTED count as not
     * non-connected.
     */
    public final boolean isNonConnected() {
        return status == STATUS_NOT_READY || isReady();
    }


    public final boolean isGeometric() {
        return geometric;
    }
    
    public final boolean isMobilityFixed() {
        return mobilityFixed;
    }
    
    /**
     * Only a mobility-fixed connection can cross-lock. When the child's master is this parent it
     * never does; otherwise it does when parent and child have different roots.
     */
    public final boolean isCrossLocking() {
        if (!isMobilityFixed()) return false;
        
        if (child.hasMaster()) {
            if (parent==child.getMaster())
                return false;
        }
        return parent.getRoot() != child.getRoot();
    }
    
    
    
    public final BaseComponent getParent() {
        return parent;
    }
    public final BaseComponent getChild() {
        return child ;
    }
    public final ComponentState getParentAsComponent() {
        return parent;
    }
    public final ComponentState getChildAsComponent() {
        return child;
    }
    
    /** Returns the other component of this connection, or null if the given
     * component is not part of it. **/
    public final BaseComponent getOtherEnd (BaseComponent comp) {
        if(isParent(comp)) {
            return child;
        } else if (isChild(comp)) {
            return parent;
        } else {
            logger.error("getOtherEnd - component '{}' is not involved in this connection : {}",comp,this);
            return null;
        }
    }
    
    /** The variable 'giving birth' to the connection, held in the parent.
     * May be NULL !
     ***/
    public final RoleVar getParentVar() {
        return parentvar;
    }
    /** The variable 'giving birth' to the connection, held in the child/slave.
     * May be NULL !
     ***/
    public final RoleVar getChildVar() {
        return childvar;
    }
    

    
    
    public final Plug getMasterPlug() {
        return masterplug;
    }
    public final Plug getSlavePlug() {
        return slaveplug ;
    }

    
    
    final void setPlugPair(Pair<Plug,Plug> pair) {
        this.masterplug= pair.first;
        this.slaveplug= pair.second;

        // The role variables always come from the new plugs, replacing those passed to the
        // constructor. A missing child variable is allowed; a missing parent variable is only
        // logged.
        this.parentvar= masterplug.getControllingVariable();
        this.childvar= slaveplug.getControllingVariable();
        
        if (this.parentvar==null)
            logger.error(DebugController.DEV,"parent plug has no controlling variable");
    }
    
    final void setGeometric(boolean geometric) {
        this.geometric= geometric;
    }

    final void setMobilityFixed() {
        this.mobilityFixed= true;
    }
    
    /**
     * A free connection is never geometric as well, so isMaster and isSlave both return false for
     * it.
     */
    final void setMobilityFree() {
        this.mobilityFixed= false;
        setGeometric(false);
    }

    public ConnectionType getConnectionType() {
        return type;
    }
    
}
