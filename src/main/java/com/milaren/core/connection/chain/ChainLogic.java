/*
 * How a chain links its local end to its remote end, and how to rebuild the same logic over
 * another remote end.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.state.Direction;

public interface ChainLogic<S, T> {

    void attach();

    void detach();

    LocalChainEnd<S> getLocal();

    RemoteChainEnd<T> getRemote();

    Direction getDirection();

    ChainLogic<S, T> create(RemoteChainEnd<T> remote2);

}
