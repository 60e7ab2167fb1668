/*
 * Remote chain end whose one-sided value is the measurement point with the chain id among the
 * component's measurement points.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.ComponentState;
import com.milaren.core.StateVectorForComponent;
import com.milaren.core.state.RoleVar;
import com.milaren.core.state.measurement.MeasurementPoint;
import com.milaren.core.state.measurement.MeasurementPoints;

import java.util.NoSuchElementException;

public class RemoteMeasurementPointChainEnd  extends RemoteChainEnd<MeasurementPoint> {

    public RemoteMeasurementPointChainEnd(RoleVar role, String otherId) {
        super(role, otherId);
    }

    @Override
    public RemoteChainEnd<MeasurementPoint> create(RoleVar nextRole, String nextOtherId) {
        return new RemoteMeasurementPointChainEnd(nextRole, nextOtherId);
    }

    @Override
    protected MeasurementPoint getValueFromComponent(StateVectorForComponent other, String id) {
        // The holder is cast to ComponentState to reach its measurement points; a missing id
        // throws NoSuchElementException.
        ComponentState component = (ComponentState)other.getHolder();
        MeasurementPoints points = component.getMeasurementPoints();
        if (!points.contains(id)) {
            throw new NoSuchElementException("No measurementpoint found with id: " + id + " on component: "
                    + component.getID());
            
        }
        return points.getPoint(id);
    }
    
    @Override
    protected boolean isSemiOneSided(Chain<MeasurementPoint, ?> otherChain) {
        // Unlike the base class, a partner role with no matching chain counts as one-sided, so the
        // point is looked up directly instead of throwing.
        return otherChain == null;
    }
    
}
