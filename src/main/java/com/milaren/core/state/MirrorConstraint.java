package com.milaren.core.state;

import com.milaren.core.api.StateValue;
import com.milaren.core.proto.ConstraintData;

/** A constraint which always inherits the value from a single source variable.
 *
 */

public class MirrorConstraint extends Constraint {

    /**
     * The single variable whose value this constraint always reports.
     */
    private final StateVar source;


    public MirrorConstraint(StateVector sv, ConstraintData data, StateVar sourceObj) {

        super(sv,data);

        source = sourceObj;
    }


    @Override
    public StateConstants.ConstraintType getConstraintType() {
        return StateConstants.ConstraintType.MIRROR;
    }


    public StateVar getSource() {
        return source;
    }


    // The value is always equal to that of the source. It is never directly changed
    @Override
    public boolean setValue(StateValue value, ValueStatus valueStatus) {
        // Calls the proxy that will get the value through getValue.
        return notifyProxy();
    }


    /**
     * Reads the source on every call, so there is no stored copy to keep in step.
     */
    public StateValue getValue() {
        return source.getValue();
    }


    /**
     * The mirror only feeds its target and never takes input from it.
     */
    @Override
    public boolean isOutputOnly() {
        return true;
    }

    @Override
    public boolean isInputOnly() {
        return false;
    }

    @Override
    public String toString() {
        return getConstraintType()+":"+source.getID();
    }


}
