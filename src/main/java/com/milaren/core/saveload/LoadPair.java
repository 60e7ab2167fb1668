package com.milaren.core.saveload;

import com.milaren.core.state.StateVector;

/**
 * An interface that associates a saveload info object with a state vector and gives access to them.
 */
interface LoadPair {
    /**
     * Both accessors describe one pair: the saved data and the state vector it restores.
     */
    SLData getSlData();

    StateVector getStateVector();
}
