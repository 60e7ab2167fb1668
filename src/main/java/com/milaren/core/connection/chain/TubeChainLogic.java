/*
 * Connects a tube controller to the connection behind a remote plug end. Attach passes that
 * connection to the controller and marks the other chain, while detach only tells the controller
 * it was detached. create reuses the local end and direction with a new remote end.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.connection.Connection;
import com.milaren.core.connection.plug.Plug;
import com.milaren.core.frame.TubeController;
import com.milaren.core.state.Direction;

import java.util.NoSuchElementException;

public class TubeChainLogic
extends ChainLogicState<TubeController, Plug> {

    public TubeChainLogic(LocalChainEnd<TubeController> local, RemoteChainEnd<Plug> remote, Direction direction) {
        super(local, remote, direction);
    }

    @Override
    public void attach() {
        TubeController tubeController = local.getValue();
        Connection connection = remote.getConnection();
        // A remote end with no connection cannot be attached, so attach fails before it touches
        // the controller.
        if (connection == null)
            throw new NoSuchElementException();
        tubeController.attached(connection);
        remote.markOtherChain(true);
    }

    @Override
    public void detach() {
        TubeController tubeController = local.getValue();
        tubeController.detached();
    }

    @Override
    public ChainLogic<TubeController, Plug> create(RemoteChainEnd<Plug> nextRemote) {
        return new TubeChainLogic(local, nextRemote, direction);
    }

}
