/*
 * Remote chain end whose one-sided value is the holder component of the state vector itself; the
 * id is not used for the lookup.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.StateVectorForComponent;
import com.milaren.core.api.BaseComponent;
import com.milaren.core.state.RoleVar;

public class RemoteControlChainEnd extends RemoteChainEnd<BaseComponent> {
    public RemoteControlChainEnd(RoleVar role, String otherId) {
        super(role, otherId);
    }

    @Override
    public BaseComponent getValueFromComponent(StateVectorForComponent other, String id) {
        return other.getHolder();
    }

    @Override
    public RemoteChainEnd<BaseComponent> create(RoleVar nextRole, String nextOtherId) {
        return new RemoteControlChainEnd(nextRole, nextOtherId);
    }

}
