/*
 * Base for frame constraints owned by a rack state variable; subclasses narrow a value set down to
 * its numerically legal values through removeIllegalValues.
 */
package com.milaren.core.frame.rack;

import com.milaren.core.api.StateValue;
import com.milaren.core.frame.FrameConstraint;
import com.milaren.core.frame.FrameController;
import com.milaren.core.state.StateValueSet;
import com.milaren.core.state.StateVar;

import java.util.List;
import java.util.stream.Collectors;

abstract class AbstractRackAvailabilityConstraint extends FrameConstraint<StateVar> {

    AbstractRackAvailabilityConstraint(FrameController owner, StateVar owningVar) {
        super(owner, owningVar);
    }

    /**
     * Keeps only the values whose integer form is at least lastLegalValue. For example, {1,2,3,4}
     * with 3 leaves {3,4}. Each value's toString must parse as an int, or Integer.parseInt throws
     * NumberFormatException.
     */
    void removeIllegalValues(StateValueSet values, int lastLegalValue) {
        List<StateValue> legalValues = values.getList().stream()
                .filter(value -> Integer.parseInt(value.toString()) >= lastLegalValue)
                .collect(Collectors.toList());
        values.intersection(legalValues);
    }

}
