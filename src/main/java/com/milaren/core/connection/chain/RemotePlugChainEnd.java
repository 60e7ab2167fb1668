/*
 * Remote chain end whose one-sided value is the plug with the chain id from the holder component's
 * plugger.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.GenericComponent;
import com.milaren.core.StateVectorForComponent;
import com.milaren.core.connection.plug.Plug;
import com.milaren.core.state.RoleVar;

import java.util.NoSuchElementException;

public class RemotePlugChainEnd extends RemoteChainEnd<Plug> {

    public RemotePlugChainEnd(RoleVar role, String otherId) {
        super(role, otherId);
    }

    @Override
    protected Plug getValueFromComponent(StateVectorForComponent other, String id) {
        GenericComponent component = other.getHolder();
        Plug plug = component.getPlugger().getPlug(id);
        // A null plug from the plugger becomes a NoSuchElementException naming the id and the
        // component.
        if (plug == null) {
            throw new NoSuchElementException("No plug found with id: " + id + " on component: " + component.getID());
        }
        return plug;
    }

    @Override
    public RemoteChainEnd<Plug> create(RoleVar nextRole, String nextOtherId) {
        return new RemotePlugChainEnd(nextRole, nextOtherId);
    }
}
