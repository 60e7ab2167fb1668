/*
 * Holds the local end, remote end and direction that the concrete chain logics share; subclasses
 * supply only attach, detach and create.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.state.Direction;

public abstract class ChainLogicState<S, T> implements ChainLogic<S, T> {

    protected final LocalChainEnd<S> local;
    protected final RemoteChainEnd<T> remote;
    protected final Direction direction;

    public ChainLogicState(LocalChainEnd<S> local, RemoteChainEnd<T> remote, Direction direction) {
        this.local = local;
        this.remote = remote;
        this.direction = direction;
    }

    /**
     * Takes all three values from another logic, so the new state refers to the same end objects.
     */
    public ChainLogicState(ChainLogic<S, T> logic) {
        this(logic.getLocal(), logic.getRemote(), logic.getDirection());
    }

    @Override
    public final LocalChainEnd<S> getLocal() {
        return local;
    }

    @Override
    public final RemoteChainEnd<T> getRemote() {
        return remote;
    }

    @Override
    public final Direction getDirection() {
        return direction;
    }

}
