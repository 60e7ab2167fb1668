/*
 * Holds subsystem controller data and reads its fields through parse methods that return them
 * unchanged. isReady records whether data was supplied. A static helper looks up a state variable
 * by ID on a component.
 */
package com.milaren.core.subsystem;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVector;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SubSystemParser {
    private static final Logger logger = LoggerFactory.getLogger(SubSystemParser.class);

    final SubSystemControllerData data;
    final boolean isReady;

    /**
     * With null data, an error is logged and isReady stays false. The parse methods read data
     * without a check, so they need isReady to be true.
     */
    SubSystemParser(SubSystemControllerData data) {
        this.data = data;
        if (this.data == null) {
            logger.error("Surprisingly no data supplied on '{}'", this);
            isReady = false;
            return;
        }
        isReady = true;
    }

    /**
     * Gives an empty Optional when owner or variableId is null, or when the owner's state vector
     * has no variable with that ID.
     */
    public static Optional<StateVar> lookupVariable(BaseComponent owner, String variableId) {
        StateVar var = null;

        if (owner != null && variableId != null) {
            StateVector stateVector = owner.getStateVector();
            if (stateVector.existVar(variableId)) {
                var = stateVector.getVar(variableId);
            }
        }

        return Optional.ofNullable(var);
    }

    ////////////////
    // READ DATA
    ////////////////

    String parseRoleID() {
        return data.getSubsystemRole();
    }

    boolean parseIsMaster() {
        return data.isMaster();
    }

    String parseJobStatusVarID() {
        return data.getJobStatusVar();
    }

    String parseTypicalListVarID() {
        return data.getTypicalListVar();
    }

    SubSystem.UpdateMode parseUpdateMode() {
        return data.getUpdateMode();
    }
}
