/*
 * Binds a state variable to a connection chosen by a controlling role variable. After
 * setControlVar registers it as a listener, each change of the role variable runs
 * stateValueChanged. That method calls newConnection when the role variable leads to a connection,
 * and noConnection when it is NONE or no connection is found; subclasses override these two hooks.
 * The variable is active only while a connection is held, and it must allow NONE so it can stand
 * for having no connection.
 */
package com.milaren.core.connection.var;

import com.milaren.core.connection.Connection;
import com.milaren.core.proto.DomainData;
import com.milaren.core.proto.StateData;
import com.milaren.core.proto.Table;
import com.milaren.core.state.RoleVar;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateListener;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVector;
import com.milaren.core.state.ValueStatus;
import com.milaren.util.Selectable;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A ConnectionVar is the base for associating <b>connection-actions</b> with
 * <b>connection-variables</b>.<br>
 * ConnectionVar's will not become 'active' unless a Connection is involved.
 */
public abstract class ConnectionVar extends StateVar implements StateListener {

    private static final Logger logger = LoggerFactory
            .getLogger("com.milaren.core.connection.var.ConnectionVar");

    private Connection connection = null;
    private RoleVar variable = null;

    ConnectionVar(StateVector state, StateData se) {
        super(state, se);

        // NONE means 'no connection', so a definition that forbids it is overridden here rather
        // than rejected.
        if (!se.canBeNone) {
            logger.error("a connection must be allowed the value NONE, indicating NO Connection : " + this);
            setCanBeNone(true);
        }
    }

    Connection getConnection() {
        return connection;
    }

    protected final RoleVar getRoleVar() {
        return variable;
    }

    /**
     * Gives this connection-variable a reference to the variable that
     * determines the connection, and listens on it.
     */
    void setControlVar(RoleVar var) {
        // Only one control variable is kept; an earlier one is detached so this object stops
        // receiving its changes.
        if (variable != null) {
            logger.error("not able to handle not null on : {}", this);
            variable.removeStateListener(this);
        }
        variable = var;
        variable.addStateListener(this);

        // an initial start/connection!
        if (!variable.isNone()) {
            stateValueChanged(this);
        }
    }

    // handles initializations for new connections
    protected void newConnection(Connection newcon) {

        // Activation happens on every new connection, including a switch from one connection
        // straight to another.
        if (!isActive()) {
            setActive(true);
        }

        connection = newcon;

        reinitControl();
    }

    protected void noConnection() {
        connection = null;
        setActive(false);

        // unsetValue may leave a value other than NONE, so the check below forces NONE with a
        // SYSTEM constraint.
        super.unsetValue();

        if (!isNone()) {
            logger.error(DebugController.DEV, "Value should be 'NONE' : {}", this);
            setValueInternal(NONE, ValueStatus.INCOMPLETE, StateConstants.ConstraintType.SYSTEM);
        }
    }

    /**
     * Called when the controlling role variable changes; picks up its
     * connection or drops the current one.
     */
    @Override
    public final boolean stateValueChanged(Selectable source) {
        // Always returns true; the hook that runs is chosen only by the control variable's value
        // and whether it yields a connection.
        if (variable.isNone()) {
            noConnection();
            return true;
        }

        Connection connection = variable.getConnection();
        if (connection == null) {
            logger.error("Not found connection involving : {}", getID());
            noConnection();
            return true;
        }

        newConnection(connection);

        return true;
    }

    @Override
    protected boolean processNone() {
        // NONE is expected only while no connection is held; returning false reports it as
        // unexpected while a connection is live.
        if (connection == null) {
            logger.debug(DebugController.NOTE, "called as expected with no connection : {}", this);
            return true;
        }

        logger.warn("called unexpectedly with a non-null connection : {}.. / .. {}", this, connection);
        return false;
    }

    /* default domain */
    private static final DomainData DEFAULT_DOMAINDATA = new DomainData(
            "defaultdomain", "Default Domain for ConnectionVar",
            Table.ContentType.UNKNOWN);
    static {
        // One default domain instance is shared by every ConnectionVar through
        // getDefaultDomainData, so it is marked dynamic once, when the class loads.
        DEFAULT_DOMAINDATA.setDynamic(true);
    }

    @Override
    public DomainData getDefaultDomainData() {
        return DEFAULT_DOMAINDATA;
    }

}
