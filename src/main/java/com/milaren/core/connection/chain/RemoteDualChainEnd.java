/*
 * Remote chain end that must be two-sided: its value can only come from the partner chain, and a
 * one-sided lookup throws UnsupportedOperationException naming the component and id.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.StateVectorForComponent;
import com.milaren.core.state.RoleVar;

public class RemoteDualChainEnd<T> extends RemoteChainEnd<T> {
    public RemoteDualChainEnd(RoleVar role, String otherId) {
        super(role, otherId);
    }

    @Override
    public RemoteChainEnd<T> create(RoleVar nextRole, String nextOtherId) {
        return new RemoteDualChainEnd<T>(nextRole, nextOtherId);
    }

    @Override
    protected T getValueFromComponent(StateVectorForComponent other, String id) {
        throw new UnsupportedOperationException("Must get value from the chain. Tried to get value on component: "
                + other.getHolder().getID() + " with id: " + id);
    }
}
