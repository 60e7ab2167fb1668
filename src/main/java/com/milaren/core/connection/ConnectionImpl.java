package com.milaren.core.connection;

import com.milaren.core.ComponentState;
import com.milaren.core.connection.plug.PlugPair;
import com.milaren.core.state.RoleVar;
import com.milaren.util.debug.DebugController;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connection between a parent and a child component, made through the
 * first legal plug pair found by the {@link ConnectionFactory}.
 * <p>
 * A geometric connection plugs the child visually into the parent and
 * connects it in the motion model; a non-geometric one only marks the plugs
 * as occupied. In both cases the role variables of the plugs are set and the
 * components register the connection in their structure.
 */
public class ConnectionImpl extends Connection {

    private static final Logger logger= LoggerFactory.getLogger(ConnectionImpl.class.getName());

    ConnectionImpl(ComponentState parent, ComponentState child, ConnectionType type,
                   List<PlugPair> legalPairs, boolean geometric) {
        super(type, parent, child, null, null, null, null);
        setPlugPair(legalPairs.get(0));
        setGeometric(geometric);
        // a free role never holds its component geometrically
        if (parentvar != null && parentvar.isGeoFree())
            setMobilityFree();
    }

    /**
     * Makes the connection. If it cannot be made (e.g. the motion model
     * refuses the placement), whatever was done is undone and the exception
     * is rethrown.
     *
     * @return true if connected, false if this connection was not ready
     */
    @Override
    public boolean connect() {
        if (!isReady()) {
            logger.error("not ready to connect, status is {} : {}", CONNECTIONSTATUS(getStatus()), this);
            return false;
        }
        logger.debug(DebugController.SUBIN, "connecting {}", this);
        setStatus(STATUS_CONNECTING);

        boolean plugged= false;
        boolean registered= false;
        try {
            plug();
            plugged= true;

            // the child leaves the world (if it was placed there) when registering
            registered= true;
            parent.connect(this);
            child.connect(this);

            if (isGeometric() && !child.connectMotion(masterplug.getGeoUnitID(), parent,
                    masterplug.getCoordinates(), slaveplug.getCoordinates())) {
                throw new IllegalStateException("motion connection refused for " + this);
            }
        } catch (RuntimeException e) {
            logger.warn("could not connect {} : {}. Rolling back", this, e.toString());
            rollback(plugged, registered);
            logger.debug(DebugController.SUBOUT, "connect failed : {}", this);
            throw e;
        }

        setStatus(STATUS_CONNECTED);

        setRole(parentvar, child);
        setRole(childvar, parent);

        parent.fireConnectionEvent(parent, child);
        child.fireConnectionEvent(parent, child);

        if (isSlave(child))
            parent.copyXLockingConnections(child);
        parent.updateXLockingConnections();
        child.updateXLockingConnections();

        logger.debug(DebugController.SUBOUT, "connected {}", this);
        return true;
    }

    /**
     * Breaks the connection. The role variables still pointing at this
     * connection are set to NONE (unless they are being set just now), and
     * the child may be deleted or placed back in the world by its structure.
     */
    @Override
    public boolean disconnect() {
        if (!isConnected()) {
            logger.error("not connected, status is {} : {}", CONNECTIONSTATUS(getStatus()), this);
            return false;
        }
        logger.debug(DebugController.SUBIN, "disconnecting {}", this);
        setStatus(STATUS_DISCONNECTING);

        parent.removeXLockingConnection(this);
        child.removeXLockingConnection(this);

        if (isGeometric())
            child.disconnectMotion(masterplug.getGeoUnitID(), parent);
        unplug();

        resetRole(parentvar);
        resetRole(childvar);

        parent.disconnect(this);
        child.disconnect(this);

        setStatus(STATUS_NOT_READY);
        logger.debug(DebugController.SUBOUT, "disconnected {}", this);
        return true;
    }

    /**
     * Makes a freed connection fixed again. The child is not moved back
     * geometrically onto the parent.
     */
    public void fixGeometry() {
        if (isMobilityFixed()) {
            logger.debug(DebugController.NOTE, "already fixed : {}", this);
            return;
        }
        setMobilityFixed();
        parent.updateXLockingConnections();
        child.updateXLockingConnections();
    }

    /**
     * Releases the child from the parent's geometry: the child is no longer a
     * slave and is placed freely in the world where it stands. The connection
     * itself stays, with its plugs occupied non-visually.
     */
    public void freeGeometry() {
        if (!isGeometric() || !isMobilityFixed()) {
            logger.debug(DebugController.NOTE, "geometry already free : {}", this);
            return;
        }
        if (!child.freeMaster(this))
            return;
        child.disconnectMotion(masterplug.getGeoUnitID(), parent);
        // keep the plugs occupied, but no longer visually
        masterplug.unplug();
        setMobilityFree();
        plug();
        child.getWorld().rePlaceInWorld(child);
    }

    private void plug() {
        if (isGeometric()) {
            masterplug.plugin(slaveplug);
        } else {
            masterplug.pluginNonVisual(slaveplug);
            slaveplug.pluginNonVisual(masterplug);
        }
    }

    private void unplug() {
        if (isGeometric()) {
            masterplug.unplug();
        } else {
            masterplug.pluginNonVisual(null);
            slaveplug.pluginNonVisual(null);
        }
    }

    // undoes a partly made connection
    private void rollback(boolean plugged, boolean registered) {
        setStatus(STATUS_DISCONNECTING);
        try {
            if (plugged)
                unplug();
            if (registered) {
                parent.disconnect(this);
                child.disconnect(this);
            }
        } catch (RuntimeException e) {
            logger.error("rollback of " + this + " failed", e);
        }
        setStatus(STATUS_NOT_READY);
    }

    // sets a role that does not hold the other component yet
    private void setRole(RoleVar var, ComponentState other) {
        if (var == null || var.getComponentValue() == other)
            return;
        if (!var.setComponentNoProcess(other, this))
            logger.error("could not set role {} with {}", var, other);
    }

    // sets a role pointing at this connection to NONE, unless it is busy or going away
    private void resetRole(RoleVar var) {
        if (var == null || var.getConnection() != this)
            return;
        if (var.isSetting() || var.getHolder().isResetting())
            return;
        var.setNone();
    }

    @Override
    public String toString() {
        return "Connection[" + getConnectionType() + " " + parent + " -> " + child
            + ", " + CONNECTIONSTATUS(getStatus())
            + (isGeometric() ? ", geometric" : "")
            + (isMobilityFixed() ? "" : ", free") + "]";
    }

}
