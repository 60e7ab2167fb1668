/*
 * Maps each calculation parameter type onto exactly one state value type, so a type name or value
 * type can be turned into a parameter type and back.
 */
package com.milaren.core.state.calculation;

import com.milaren.core.state.StateConstants;

public enum ParameterTypes {
    UNKNOWN(StateConstants.ValueType.UNKNOWN),
    FLOAT(StateConstants.ValueType.VAL_FLOAT),
    INTEGER(StateConstants.ValueType.VAL_INTEGER),
    STRING(StateConstants.ValueType.VAL_STRING),
    BOOLEAN(StateConstants.ValueType.VAL_BOOLEAN),
    TABLE(StateConstants.ValueType.VAL_TABLE)

    ;



    private StateConstants.ValueType valuetype;
    ParameterTypes(StateConstants.ValueType valuetype) {
        this.valuetype = valuetype;
    }

    StateConstants.ValueType getValueType() {
        return valuetype;
    }

    static ParameterTypes create(String type) {
        StateConstants.ValueType tmp = StateConstants.ValueType.parse(type);
        return ParameterTypes.create(tmp);
    }

    /**
     * Searches the constants in order; any value type without a matching constant, including null,
     * gives UNKNOWN rather than an exception.
     */
    static ParameterTypes create(StateConstants.ValueType valuetype) {
        for (ParameterTypes p : ParameterTypes.values()) {
            if (p.valuetype == valuetype) {
                return p;
            }
        }
        return UNKNOWN;
    }
    /**
     * Prints the value type's text, not the enum constant's name.
     */
    @Override public String toString() {
        return valuetype.toString();
    }

}
