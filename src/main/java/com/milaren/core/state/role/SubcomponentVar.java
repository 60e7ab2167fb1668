/*
 * A role variable whose connection type, SUBSYSTEM or SUB, depends on its holder.
 */
package com.milaren.core.state.role;

import com.milaren.core.ComponentState;
import com.milaren.core.StateVectorForComponent;
import com.milaren.core.connection.Connection;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.RoleVar;

public class SubcomponentVar extends RoleVar {
    public SubcomponentVar(StateVectorForComponent state, StateData stateData, ComponentState owner) {
        super(state, stateData, owner);
    }

    @Override
    public Connection.ConnectionType getConnectionType() {
        // The cast runs only after isComponent is true; a holder that is not a component, or that
        // does not list this as a subsystem role, gives SUB.
        return getHolder().isComponent() && ((ComponentState) getHolder()).isSubsystemRole(this) ? Connection.ConnectionType.SUBSYSTEM : Connection.ConnectionType.SUB;
    }
}
