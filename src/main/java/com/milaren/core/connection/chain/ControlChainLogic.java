/*
 * On attach, links a controlling SingleControl and a controlled BaseControl by setting both sides
 * of the link. On detach, sets both sides back to null. Either step then calls markOtherChain on
 * the remote end.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.state.BaseControl;
import com.milaren.core.state.Direction;
import com.milaren.core.state.SingleControl;

public class ControlChainLogic extends ChainLogicState<BaseControl, BaseControl> {

    public ControlChainLogic(LocalChainEnd<BaseControl> local, RemoteChainEnd<BaseControl> remote, Direction direction) {
        super(local, remote, direction);
    }

    @Override
    public void attach() {
        // The source end must hold a SingleControl or this throws ClassCastException; the
        // destination may hold any BaseControl.
        SingleControl controller = getController();
        BaseControl controllee = getControllee();
        controllee.setController(controller);
        controller.setControllee(controllee);
        remote.markOtherChain(true);
    }

    @Override
    public void detach() {
        SingleControl controller = getController();
        BaseControl controllee = getControllee();
        controllee.setController(null);
        controller.setControllee(null);
        remote.markOtherChain(false);
    }

    @Override
    public ChainLogic<BaseControl, BaseControl> create(RemoteChainEnd<BaseControl> remote2) {
        // Keeps the local end and direction and uses the given remote end.
        return new ControlChainLogic(local, remote2, direction);
    }


    @SuppressWarnings("unchecked")
    private SingleControl getController() {
        return (SingleControl) getSource().getValue();
    }

    @SuppressWarnings("unchecked")
    private BaseControl getControllee() {
        return (BaseControl) getDestination().getValue();
    }

    private ChainEnd<BaseControl> getSource() {
        // For IN, the local control is the controller and the remote one the controllee; OUT
        // reverses this.
        return direction == Direction.IN ? local : remote;
    }

    private ChainEnd<BaseControl> getDestination() {
        return direction == Direction.IN ? remote : local;
    }

}
