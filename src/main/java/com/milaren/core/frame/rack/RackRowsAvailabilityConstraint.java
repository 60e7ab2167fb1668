package com.milaren.core.frame.rack;

import com.milaren.core.state.StateValueSet;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.value.StateValueUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logical constraint on the number of rows.<br>
 * It takes the influence of the filled slots.
 */
class RackRowsAvailabilityConstraint extends AbstractRackAvailabilityConstraint {

    private static final Logger logger = LoggerFactory.getLogger(RackRowsAvailabilityConstraint.class);

    private Rack rack;
    private RackController rackController;

    RackRowsAvailabilityConstraint(RackController rackController, StateVar availability) {
	super(rackController, availability);
	this.rackController = rackController;
	rack = rackController.getRack();
    }

    @Override
    public void filterLegalValues(StateValueSet values) {
	if (!values.isDiscrete()) {
	    logger.error("Non-discrete legalvalues on : {}", this.getVar());
	    return;
	}

	List<Integer> sortedNumberOfRowsDomain = StateValueUtils.getIntegerValues(values);

	// iterate the row counts from the largest value until a row
	// with an occupied slot is found
	RackNavigator navigator = rackController.getNavigator();
	int numberOfRows = 0;
	for (int i = sortedNumberOfRowsDomain.size() - 1; i >= 0; i--) {
	    numberOfRows = sortedNumberOfRowsDomain.get(i);
	    boolean found = false;
	    for (int columnNumber = 1; columnNumber <= rack.getColumnCount(); columnNumber++) {
		Rack.Slot slot = navigator.getSlot(columnNumber, numberOfRows);
		if (slot.isOccupied()) {
		    found = true;
		    break;
		}
	    }
	    if (found) {
		break;
	    }
	}

	removeIllegalValues(values, numberOfRows);
    }

}
