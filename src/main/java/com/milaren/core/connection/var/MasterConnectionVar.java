/*
 * Finds its control variable through the refvar field of its own definition. init looks that
 * variable up in the holder's state vector and binds to it. The variable stays inactive if refvar
 * is absent, the lookup fails, or the variable is not component-valued.
 */
package com.milaren.core.connection.var;

import com.milaren.core.proto.StateData;
import com.milaren.core.state.RoleVar;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MasterConnectionVar extends ConnectionVar {

    private static final Logger logger = LoggerFactory
            .getLogger("com.milaren.core.connection.var.MasterConnectionVar");

    /**
     * Starts inactive; binding the control variable may then activate it through newConnection.
     */
    MasterConnectionVar(StateVector state, StateData se) {
        super(state, se);

        /* we start with this set to false and let the system figure
         * out if it should be 'on'
         */
        setActive(false);
    }

    @Override
    public void init() {
        super.init();

        // If binding fails the variable is switched off; on success its activity is left to
        // whatever setControlVar already triggered.
        boolean flag = initControlVar();
        if (!flag)
            setActive(false);
    }

    private boolean initControlVar() {
        StateData data = getData();
        if (data.refvar == null) {
            logger.error("No refvar found for {}", getID());
            return false;
        }

        StateVar var = getHolder().getStateVector().getVar(data.refvar);
        if (var == null) {
            logger.error("no variable found for : {} - named {}",
                    this, data.refvar);
            return false;
        }

        // Only component-valued variables are accepted, and the cast below relies on them being
        // RoleVar instances.
        if (var.getValueType() != StateConstants.ValueType.VAL_COMPONENT) {
            logger.error("listening on a non-component variable : {}/{}", getID(),
                    var);
            return false;
        }

        setControlVar((RoleVar) var);
        return true;
    }

}
