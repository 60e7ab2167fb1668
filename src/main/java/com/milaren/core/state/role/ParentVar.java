/*
 * A role variable for the parent, which may be none. It strips any configured initial value before
 * RoleVar's init, never postpones initialization, refuses connect and ignores old values; on
 * finish it turns a none state into the NONE value.
 */
package com.milaren.core.state.role;

import com.milaren.core.ComponentState;
import com.milaren.core.StateVectorForComponent;
import com.milaren.core.api.StateValue;
import com.milaren.core.connection.Connection;
import com.milaren.core.connection.plug.Plug;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.RoleVar;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.ValueStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParentVar extends RoleVar {
    private static final Logger logger = LoggerFactory.getLogger(ParentVar.class.getCanonicalName());


    public ParentVar(StateVectorForComponent state, StateData stateData, ComponentState owner) {
        super(state, stateData, owner);
        // Allowing none is what lets finish reduce an unset parent to StateValue.NONE.
        setCanBeNone(true);
    }

    /**
     * no postpone allowed for parent.
     */
    @Override
    protected boolean postponeInit() {return false;}

    /**
     * Ensure that no initset value is given for this field, it's not run this way.
     */
    @Override
    public void init() {
        StateData sd= getData();
        if (sd.initSet) {
            logger.warn("initset cannot be true : {}", this);
            sd.initSet = false;
        }

        // An initId of none, in any letter case, is kept; any other value is cleared.
        if (sd.initId != null && !sd.initId.equalsIgnoreCase("none")) {
            logger.warn("initvalue cannot be specified : {}", this);
            sd.initId = null;
        }

        // Called last, so RoleVar's init sees the cleared initSet and initId.
        super.init();
    }

    /**
     * If the var is none but its value is not NONE yet, sets the value to NONE.
     */
    @Override
    public boolean finish(){
        // Checks identity against NONE; the returned flag comes from setValueInternal, called with
        // INIT status and a SYSTEM constraint.
        if(isNone() && this.getValue() != StateValue.NONE)
        {
            return setValueInternal(StateValue.NONE, ValueStatus.INIT, StateConstants.ConstraintType.SYSTEM);
        }

        return true;
    }

    @Override
    protected boolean connect(ComponentState other, Plug myplug, Plug otherplug) {
        // Always returns false, so a parent is never attached through this path.
        logger.error("not callable! : {}",this);
        return false;
    }

    @Override
    public Connection.ConnectionType getConnectionType() {
        return Connection.ConnectionType.UNDEFINED;
    }

    @Override
    protected void removeOldValue(ComponentState old) {
        return; //nothing
    }


}
