/*
 * Looks up a state variable by id on another component's state vector and uses it as the remote
 * value of a chain.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.StateVectorForComponent;
import com.milaren.core.state.RoleVar;
import com.milaren.core.state.StateVar;

import java.util.NoSuchElementException;

public class RemoteVarChainEnd
extends RemoteChainEnd<StateVar> {

    public RemoteVarChainEnd(RoleVar role, String otherId) {
        super(role, otherId);
    }

    @Override
    public StateVar getValueFromComponent(StateVectorForComponent other, String id) {
        // The existence check comes first, so a missing variable fails with a message that names
        // both the id and the owning component.
        if (!other.existVar(id))
            throw new NoSuchElementException("No variable found with id: " + id + " on component: " + other.getHolder().getID());
        return other.getVar(id);
    }

    @Override
    public RemoteChainEnd<StateVar> create(RoleVar nextRole, String nextOtherId) {
        // The new end is of the same kind, so every later hop of a chain also resolves to a state
        // variable.
        return new RemoteVarChainEnd(nextRole, nextOtherId);
    }
}
