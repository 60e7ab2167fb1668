/*
 * A role variable whose connections are of type LINK. Before connecting, it checks whether the
 * other component is a link class, then leaves the connection itself to RoleVar.
 */
package com.milaren.core.state.role;

import com.milaren.core.ComponentState;
import com.milaren.core.StateVectorForComponent;
import com.milaren.core.connection.Connection;
import com.milaren.core.connection.plug.Plug;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.RoleVar;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkVar extends RoleVar {
    private static final Logger logger = LoggerFactory.getLogger(LinkVar.class.getCanonicalName());




    public LinkVar(StateVectorForComponent state, StateData stateData, ComponentState owner) {
        super(state, stateData, owner);
    }

    @Override
    public Connection.ConnectionType getConnectionType() {
        return Connection.ConnectionType.LINK;
    }

    @Override
    protected boolean connect(ComponentState othercomp, Plug myplug, Plug otherplug) {
        //check that the other component is a link - only logged, connecting goes on
        if (!othercomp.isLinkClass()) {
            // The mismatch is reported at error level with the DebugController MODEL argument,
            // naming both the other component and this variable; the return value is not affected.
            logger.error(DebugController.MODEL, "Connecting a non-link component={} to {}", othercomp, this);
        }

        //go along and do normal stuff
        return super.connect(othercomp,myplug,otherplug);
    }

}
