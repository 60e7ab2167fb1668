/*
 * On attach, writes the constant string from the source end into the StateVar at the destination
 * end. On detach, clears it with null. After either step it calls markOtherChain on the remote
 * end, and the direction decides which end is the source.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.state.Direction;
import com.milaren.core.state.StateVar;

public class ConstantChainLogic<S, T> extends ChainLogicState<S, T> {

    public ConstantChainLogic(LocalChainEnd<S> local, RemoteChainEnd<T> remote, Direction direction) {
        super(local, remote, direction);
    }

    @Override
    public void attach() {
        String constant = (String) getSource().getValue();
        StateVar destVar = (StateVar) getDestination().getValue();
        destVar.setConstantConstraint(constant);
        remote.markOtherChain(true);
    }

    @Override
    public void detach() {
        StateVar destVar = (StateVar) getDestination().getValue();
        destVar.setConstantConstraint(null);
        remote.markOtherChain(false);
    }

    @Override
    public ChainLogic<S, T> create(RemoteChainEnd<T> nextRemote) {
        return new ConstantChainLogic<S, T>(local, nextRemote, direction);
    }

    @SuppressWarnings("unchecked")
    private ChainEnd<String> getSource() {
        // For IN, the string comes from the remote end and goes into the local StateVar. For OUT,
        // it comes from the local end and goes into the remote one. The casts throw
        // ClassCastException if the ends hold other types.
        return direction == Direction.IN ? (ChainEnd<String>) remote : (ChainEnd<String>) local;
    }

    @SuppressWarnings("unchecked")
    private ChainEnd<StateVar> getDestination() {
        return direction == Direction.IN ? (ChainEnd<StateVar>) local : (ChainEnd<StateVar>) remote;
    }

}
