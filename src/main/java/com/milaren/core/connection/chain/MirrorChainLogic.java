/*
 * Mirrors one state variable onto another across a chain. On attach the destination drops any
 * constant from its own end and gains the source's mirror constraint, which is created from the
 * constraint data when the source has none. A source end that yields a string becomes a constant
 * on the destination instead. Detach undoes this and restores the destination end's own constant;
 * both paths update the partner chain mark.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.proto.ConstraintData;
import com.milaren.core.state.Direction;
import com.milaren.core.state.MirrorConstraint;
import com.milaren.core.state.RuleSystemHandler;
import com.milaren.core.state.StateVar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MirrorChainLogic extends ChainLogicState<StateVar, StateVar> {
    
    private static final Logger logger = LoggerFactory.getLogger(MirrorChainLogic.class);
    
    /**
     * Constraint data, used only when the source variable has no mirror constraint yet.
     */
    private final ConstraintData data;
    
    public MirrorChainLogic(
            LocalChainEnd<StateVar> local, 
            RemoteChainEnd<StateVar> remote, 
            Direction direction, 
            ConstraintData data) {
        super(local, remote, direction);
        this.data = data;
    }

    @Override
    public void attach() {
        
        StateVar destVar = getDestination().getValue();
        
        try {
            // The generic value is cast to StateVar on assignment, so a source holding a string
            // throws ClassCastException here and takes the constant branch.
            StateVar sourceVar = getSource().getValue();
            MirrorConstraint mc = sourceVar.getMirrorConstraintSource();
            if (mc == null) {
                mc = RuleSystemHandler.createMirrorConstraint(sourceVar, data);
            }
            // Clears the destination's constant only when its own end defines one, so the mirror
            // constraint takes its place.
            removeConstant(destVar);
            destVar.addConstraint(mc);
        } catch (ClassCastException cce) {
            // the source is a constant value instead of a state var
            Object source = getSource().getValue();
            String constantvalue = (String)source;
            destVar.setConstantConstraint(constantvalue);
        }
        remote.markOtherChain(true);
    }

    @Override
    public void detach() {
        
        StateVar destVar = getDestination().getValue();
        try {
            StateVar sourceVar = getSource().getValue();
            MirrorConstraint mc = sourceVar.getMirrorConstraintSource();
            destVar.removeConstraint(mc);
            
        } catch (ClassCastException cce) {
            // A constant source was copied in as a constant, so the constant is cleared instead of
            // removing a mirror constraint.
            destVar.setConstantConstraint(null);
        }
        addConstant(destVar);
        remote.markOtherChain(false);
    }

    @Override
    public ChainLogic<StateVar, StateVar> create(RemoteChainEnd<StateVar> nextRemote) {
        return new MirrorChainLogic(local, nextRemote, direction, data);
    }

    private ChainEnd<StateVar> getSource() {
        // Opposite of LogicChainLogic: for IN the remote variable is the source and the local one
        // the destination.
        return direction == Direction.IN ? remote : local;
    }

    private ChainEnd<StateVar> getDestination() {
        return direction == Direction.IN ? local : remote;
    }
    
    /**
     * Adds a predefined value for the destination state var if a constant exists 
     * on the destination end of the chain
     * @param destVar
     */
    private void addConstant(StateVar destVar) {
        String constant = getDestination().getConstant();
        if (constant != null) {
            destVar.setConstantConstraint(constant);
        }
    }
    

    private void removeConstant(StateVar destVar) {
        String constant = getDestination().getConstant();
        if (constant != null && destVar.hasConstantConstraint()) {
            destVar.setConstantConstraint(null);
        }
    }
}
