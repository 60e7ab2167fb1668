/*
 * Passes a measurement chain's attach state to its shared MeasurementChainHandler. Attaching first
 * resolves the remote measurement point, so a missing point throws before any flag changes. It
 * then reports the end as attached and marks the partner chain. Detaching reports the end as
 * detached without resolving the point.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.state.Direction;
import com.milaren.core.state.measurement.MeasurementPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeasurementChainLogic extends ChainLogicState<MeasurementChainHandler, MeasurementPoint>{
    
    private static final Logger logger = LoggerFactory.getLogger(MeasurementChainLogic.class);
    
    public MeasurementChainLogic(LocalChainEnd<MeasurementChainHandler> local, RemoteChainEnd<MeasurementPoint> remote, Direction direction) {
        super(local, remote, direction);
    }

    @Override
    public void attach() {
        MeasurementChainHandler chainHandler = local.getValue();
        // resolves the remote point; fails if it does not exist
        remote.getValue();
        // IN chains are the measurement's from end and OUT chains its to end; the handler builds
        // the measurement only once both have attached.
        if (direction == Direction.IN) {
            chainHandler.from(true);
        } else {
            chainHandler.to(true);
        }
        remote.markOtherChain(true);
    }

    @Override
    public void detach() {
        MeasurementChainHandler chainHandler = local.getValue();
        if (direction == Direction.IN) {
            chainHandler.from(false);
        } else {
            chainHandler.to(false);
        }
        remote.markOtherChain(false);
    }

    @Override
    public ChainLogic<MeasurementChainHandler, MeasurementPoint> create(RemoteChainEnd<MeasurementPoint> nextRemote) {
        return new MeasurementChainLogic(local, nextRemote, direction);
    }
}
