/*
 * Holds one saved variable record together with a state vector; both are fixed at construction and
 * returned unchanged by the two getters.
 */
package com.milaren.core.saveload;

import com.milaren.core.state.StateVector;

/**
 * a data structure that contains connected objects
 */
public class VarLoadPair {

    private final SLVar sl;
    private final StateVector sv;

    public VarLoadPair(SLVar sl, StateVector sv) {
        this.sl = sl;
        this.sv = sv;
    }

    public SLVar getSlData() {
        return sl;
    }

    public StateVector getStateVector() {
        return sv;
    }
}
