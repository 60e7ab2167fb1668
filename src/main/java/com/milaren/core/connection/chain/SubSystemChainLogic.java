/*
 * Pairs a local and a remote state-variable end with constraint data. create copies the local end,
 * direction and data onto a new remote end, so every hop of a chain shares the same ConstraintData
 * instance.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.proto.ConstraintData;
import com.milaren.core.state.Direction;
import com.milaren.core.state.StateVar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chain logic between two state variables; attaching and detaching have no effect.
 * @see Direction Both IN and OUT are in relation to the frame.
 * @see ChainLogicState
 * @see ChainLogic
 */
public class SubSystemChainLogic
extends ChainLogicState<StateVar, StateVar> {

    private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.connection.chain.MirrorChainLogic");

    private final ConstraintData data;

    public SubSystemChainLogic(
            LocalChainEnd<StateVar> local, RemoteChainEnd<StateVar> remote, Direction direction,
            ConstraintData data) {
        super(local, remote, direction);
        this.data = data;
    }

    @Override
    public void attach() {
    }

    @Override
    public void detach() {
    }

    @Override
    public ChainLogic<StateVar, StateVar> create(RemoteChainEnd<StateVar> nextRemote) {
        return new SubSystemChainLogic(local, nextRemote, direction, data);
    }

    private ChainEnd<StateVar> getSource() {
        // For IN the remote end feeds the local one, otherwise the local end feeds the remote one.
        // getDestination is the mirror image of this choice.
        return direction == Direction.IN ? remote : local;
    }

    private ChainEnd<StateVar> getDestination() {
        return direction == Direction.IN ? local : remote;
    }


    private void addConstant(StateVar destVar) {
        String constant = getDestination().getConstant();
        // Only a non-null constant taken from the destination end is applied to the given
        // variable.
        if (constant != null)
            destVar.setConstantConstraint(constant);
    }

    private void removeConstant(StateVar destVar) {
        String constant = getDestination().getConstant();
        // The constraint is cleared only when the destination end has a constant and the variable
        // currently holds a constant constraint.
        if (constant != null && destVar.hasConstantConstraint())
            destVar.setConstantConstraint(null);
    }
}
