/*
 * Links two logic constraints through a chain. Attaching sets the source constraint's chain-in to
 * the destination constraint and marks the partner chain on the other component as attached.
 * Detaching clears that chain-in and unmarks the partner. create keeps the local end and direction
 * and swaps in a new remote end.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.state.Direction;
import com.milaren.core.state.logic.LogicConstraint;

public class LogicChainLogic extends ChainLogicState<LogicConstraint, LogicConstraint> {
    public LogicChainLogic(LocalChainEnd<LogicConstraint> local, RemoteChainEnd<LogicConstraint> remote, Direction direction) {
        super(local, remote, direction);
    }

    @Override
    public void attach() {
        LogicConstraint srcLogic = getSource().getValue();
        LogicConstraint dstLogic = getDestination().getValue();
        srcLogic.setChainIn(dstLogic);
        remote.markOtherChain(true);
    }
    
    @Override
    public void detach() {
        LogicConstraint srcLogic = getSource().getValue();
        srcLogic.setChainIn(null);
        remote.markOtherChain(false);
    }

    @Override
    public ChainLogic<LogicConstraint, LogicConstraint> create(RemoteChainEnd<LogicConstraint> nextRemote) {
        return new LogicChainLogic(local, nextRemote, direction);
    }

    private ChainEnd<LogicConstraint> getSource() {
        // IN makes the local constraint the source whose chain-in points at the remote one; OUT
        // reverses the roles.
        return direction == Direction.IN ? local : remote;
    }

    private ChainEnd<LogicConstraint> getDestination() {
        return direction == Direction.IN ? remote : local;
    }
}
