/*
 * A role variable that differs from RoleVar only in reporting ASSOCIATION as the type of
 * connection it forms; construction passes straight to RoleVar.
 */
package com.milaren.core.state.role;

import com.milaren.core.ComponentState;
import com.milaren.core.StateVectorForComponent;
import com.milaren.core.connection.Connection;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.RoleVar;

public class AssocVar extends RoleVar {
    public AssocVar(StateVectorForComponent state, StateData se, ComponentState owner) {
        super(state, se, owner);
    }

    @Override
    public Connection.ConnectionType getConnectionType() {
        return Connection.ConnectionType.ASSOCIATION;
    }
}
