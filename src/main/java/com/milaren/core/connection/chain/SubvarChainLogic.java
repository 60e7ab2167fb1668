/*
 * Links a constraint at one chain end to a state variable at the other, with direction choosing
 * which end plays which part. Attach adds the source constraint to the destination variable, and
 * detach removes it again. Both mark the other chain on the remote end, and create keeps the local
 * end and direction for the next remote end.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.state.Constraint;
import com.milaren.core.state.Direction;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.logic.LogicConstraint;

public class SubvarChainLogic<S, T>
extends ChainLogicState<S, T> {

    public SubvarChainLogic(LocalChainEnd<S> local, RemoteChainEnd<T> remote, Direction direction) {
        super(local, remote, direction);
    }

    @Override
    public void attach() {
        // the source constraint is added to the destination variable
        Constraint constraint = getSource().getValue();
        StateVar var = getDestination().getValue();
        var.addConstraint(constraint);

        remote.markOtherChain(true);
    }

    @Override
    public void detach() {
        Constraint constraint = getSource().getValue();
        StateVar var = getDestination().getValue();
        var.removeConstraint(constraint);

        // an input logic constraint loses its value when detached
        if (constraint.isInput()
         && constraint.getConstraintType() == StateConstants.ConstraintType.LOGIC)
            ((LogicConstraint) constraint).unsetValue();

        remote.markOtherChain(false);
    }

    @Override
    public ChainLogic<S, T> create(RemoteChainEnd<T> nextRemote) {
        return new SubvarChainLogic<S, T>(local, nextRemote, direction);
    }

    @SuppressWarnings("unchecked")
    private ChainEnd<Constraint> getSource() {
        // The casts are unchecked. For IN the remote end must hold a Constraint and the local end
        // a StateVar, and the reverse otherwise, or the values fail to cast when attach or detach
        // reads them.
        return direction == Direction.IN ? (ChainEnd<Constraint>) remote : (ChainEnd<Constraint>) local;
    }

    @SuppressWarnings("unchecked")
    private ChainEnd<StateVar> getDestination() {
        return direction == Direction.IN ? (ChainEnd<StateVar>) local : (ChainEnd<StateVar>) remote;
    }
}
