/*
 * Pushes a control across a chain onto a component. Attach takes the control from the source end
 * and the component from the destination end, adds the control to that component's state vector
 * and marks the partner chain attached. Detach reads both ends, logs at error level and unmarks
 * the partner chain.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.state.BaseControl;
import com.milaren.core.state.Direction;
import com.milaren.core.state.StateVectorImpl;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushControlChainLogic<S, T> extends ChainLogicState<S, T> {
    
    private static final Logger logger = LoggerFactory.getLogger(PushControlChainLogic.class);

    public PushControlChainLogic(LocalChainEnd<S> local, RemoteChainEnd<T> remote, Direction direction) {
        super(local, remote, direction);
    }

    @Override
    public void attach() {
        
        // These casts throw ClassCastException unless the source end yields a BaseControl and the
        // destination end a BaseComponent.
        BaseControl control = (BaseControl)getSource().getValue();
        BaseComponent comp = (BaseComponent)getDestination().getValue();
        
        ((StateVectorImpl)comp.getStateVector()).addControl(control);
        
        remote.markOtherChain(true);
    }
    
    @Override
    public void detach() {
        
        BaseControl control = (BaseControl)getSource().getValue();
        BaseComponent comp = (BaseComponent)getDestination().getValue();
       
        logger.error(DebugController.DEV, "detach - method to remove a control has not been implemented");
        
        remote.markOtherChain(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public ChainLogic<S, T> create(RemoteChainEnd<T> nextRemote) {
        return new PushControlChainLogic<S, T>(local, nextRemote, direction);
    }

    @SuppressWarnings("unchecked")
    private ChainEnd<BaseControl> getSource() {
        // For IN the remote end supplies the control and the local end the component; OUT swaps
        // them.
        return (ChainEnd<BaseControl>) (direction == Direction.IN ? remote : local);
    }

    @SuppressWarnings("unchecked")
    private ChainEnd<BaseComponent> getDestination() {
        return (ChainEnd<BaseComponent>) (direction == Direction.IN ? local : remote);
    }
}
