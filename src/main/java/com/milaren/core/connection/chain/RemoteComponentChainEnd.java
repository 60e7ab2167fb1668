/*
 * Remote chain end whose one-sided value is the control with the chain id on the component's state
 * vector.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.StateVectorForComponent;
import com.milaren.core.state.BaseControl;
import com.milaren.core.state.RoleVar;

import java.util.NoSuchElementException;

public class RemoteComponentChainEnd extends RemoteChainEnd<BaseControl> {
    public RemoteComponentChainEnd(RoleVar role, String otherId) {
        super(role, otherId);
    }

    @Override
    public BaseControl getValueFromComponent(StateVectorForComponent other, String id) {
        // A missing control throws NoSuchElementException naming the id and the holder, instead of
        // returning null.
        if (!other.existControl(id)) {
            throw new NoSuchElementException("No control found with id: " + id + " on component: "
                    + other.getHolder().getID());
        }
        return (BaseControl) other.getControl(id);
    }

    @Override
    public RemoteChainEnd<BaseControl> create(RoleVar nextRole, String nextOtherId) {
        return new RemoteComponentChainEnd(nextRole, nextOtherId);
    }
}
