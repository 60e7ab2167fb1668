/*
 * Links a static measurement to a plug. Attach hands the plug to the measurement as its source for
 * IN and as its target otherwise, and detach clears that same side with null. Both mark the other
 * chain on the remote end, and create reuses the local end and direction with a new remote end.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.connection.plug.Plug;
import com.milaren.core.state.Direction;
import com.milaren.core.state.measurement.StaticMeasurement;

public class StaticMeasurementChainLogic
extends ChainLogicState<StaticMeasurement, Plug> {

    public StaticMeasurementChainLogic(
            LocalChainEnd<StaticMeasurement> local, RemoteChainEnd<Plug> remote, Direction direction)
    {
        super(local, remote, direction);
    }

    @Override
    public void attach() {
        StaticMeasurement sm = local.getValue();
        Plug plug = remote.getValue();
        if (direction == Direction.IN)
            sm.attachedFrom(plug);
        else
            sm.attachedTo(plug);
        remote.markOtherChain(true);
    }

    @Override
    public void detach() {
        StaticMeasurement sm = local.getValue();
        if (direction == Direction.IN)
            sm.attachedFrom(null);
        else
            sm.attachedTo(null);
        remote.markOtherChain(false);
    }

    @Override
    public ChainLogic<StaticMeasurement, Plug> create(RemoteChainEnd<Plug> nextRemote) {
        return new StaticMeasurementChainLogic(local, nextRemote, direction);
    }
}
