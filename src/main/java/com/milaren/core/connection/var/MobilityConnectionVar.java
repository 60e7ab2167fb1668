/*
 * Mirrors whether a connection's geometry is fixed or free in a string variable whose domain holds
 * 'fixed' and 'free'. newConnection copies the connection's mobility flag into the value.
 * processChange works the other way, fixing or freeing the connection's geometry when the value
 * changes. Both directions are skipped while the holder is loading, and only role variables with
 * transient geometry are accepted.
 */
package com.milaren.core.connection.var;

import com.milaren.core.api.StateValue;
import com.milaren.core.connection.Connection;
import com.milaren.core.connection.ConnectionImpl;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.RoleVar;
import com.milaren.core.state.StateCollator;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateValueSet;
import com.milaren.core.state.StateVector;
import com.milaren.core.state.ValueStatus;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class will set connection 'geometries' 'fixed' or 'free' in the connection.<br>
 */
public class MobilityConnectionVar extends MasterConnectionVar {

    private static final Logger logger = LoggerFactory
            .getLogger("com.milaren.core.connection.var.MobilityConnectionVar");

    public static final String VARTYPE = "mobilityconnection";

    public MobilityConnectionVar(StateVector state, StateData se) {
        super(state, se);
    }

    @Override
    public StateConstants.ValueType getFixedValueType() {
        return StateConstants.ValueType.VAL_STRING;
    }

    @Override
    public void init() {
        super.init();

        // Runs after super.init has tried to bind; a null role variable means binding failed and
        // the variable is already inactive.
        RoleVar var = getRoleVar();
        if (var == null)
            return;

        // Role variables without transient geometry are refused by switching this variable off.
        if (!var.isGeoTransient()) {
            logger.error("MobilityConnectionVar can only control 'transient' rolevars : {}/{}",
                    this, var);
            setActive(false);
            return;
        }

    }

    @Override
    protected boolean lateInit(StateValue curValue, StateValueSet curLegals) {
        /* re-applies the current value as a system-set value */
        setValueInternal(curValue, getValueStatus(), StateConstants.ConstraintType.SYSTEM);
        return true;
    }

    @Override
    protected boolean processChange() {
        // While loading, the change is postponed and its finish deferred; during post-loading it
        // is ignored. Nothing reaches the connection in either phase.
        if (getHolder().isLoading()) {
            super.postpone();
            deferFinish();
            return true;
        }

        if (getHolder().isPostLoading())
            return true;

        Connection con = getConnection();
        // Without a connection there is no geometry to change; this is the only path that returns
        // false.
        if (con == null) {
            logger.error("setting geometric without a connection : {}", this);
            return false;
        }

        StateValue val = getValue();
        // 'fixed' fixes and 'free' frees the geometry; any other value is only logged and still
        // returns true.
        if (StateCollator.equalValue(val, "fixed")) {
            logger.error("not really an error but re-fixing is not implemented");
            ((ConnectionImpl) con).fixGeometry();
        }

        else if (StateCollator.equalValue(val, "free"))
            ((ConnectionImpl) con).freeGeometry();

        else {
            logger.error("wrong geometric on : {}", this);
        }

        return true;
    }

    @Override
    protected void newConnection(Connection con) {

        super.newConnection(con);

        // While the holder is loading, the loaded value is kept instead of being overwritten from
        // the connection.
        if (getHolder().isLoading())
            return;

        logger.trace(DebugController.TEST, "newConnection called on : {}", this);

        boolean fixedflag = getConnection().isMobilityFixed();
        StateValue newvalue = null;
        if (fixedflag) {
            newvalue = getDomainObject().findValue("fixed");
        } else {
            newvalue = getDomainObject().findValue("free");
        }

        // The domain must contain the needed value; if it is missing, the variable is marked
        // illegal and its value is left as it was.
        if (newvalue == null) {
            logger.error(DebugController.MODEL, "Inconsistent domain on '{}'. Missing values 'fixed' or 'free'", this);
            setIllegal(true);
            return;
        }

        /* no need to force ... */
        setValueInternal(newvalue, false, true, ValueStatus.INIT, StateConstants.ConstraintType.SYSTEM);
    }

    @Override
    protected void noConnection() {
        // Acts only when a connection is held, so repeated drops do nothing, and the base cleanup
        // is skipped as well.
        if (getConnection() == null)
            return;

        logger.trace(DebugController.TEST, "noConnection called on : {}", this);

        super.noConnection();

        // After the base cleanup the value is set to NONE again, this time with INIT status.
        setValueInternal(StateValue.NONE, ValueStatus.INIT, StateConstants.ConstraintType.SYSTEM);
    }

    @Override
    protected void filterLegalValues(StateValueSet legals) {
        if (getConnection() == null) {
        }
    }
}
