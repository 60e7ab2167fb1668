package com.milaren.core.frame.rack;

import com.milaren.core.state.StateValueSet;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.value.StateValueUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logical constraint on the number of columns.<br>
 * It takes the influence of the filled slots.
 */
class RackColumnsAvailabilityConstraint extends AbstractRackAvailabilityConstraint {

    private static final Logger logger = LoggerFactory.getLogger(RackColumnsAvailabilityConstraint.class);

    private Rack rack;
    private RackController rackController;

    RackColumnsAvailabilityConstraint(RackController rackController, StateVar availability) {
	super(rackController, availability);
	this.rackController = rackController;
	rack = rackController.getRack();
    }

    @Override
    public void filterLegalValues(StateValueSet values) {
	// A non-discrete set is only logged and returned unchanged, since column counts can only be
	// read from discrete values.
	if (!values.isDiscrete()) {
	    logger.error("Non-discrete legalvalues on : {}", this.getVar());
	    return;
	}

	List<Integer> sortedNumberOfColumnsDomain = StateValueUtils.getIntegerValues(values);

	// iterate the column counts from the largest value until a column
	// with an occupied slot is found
	RackNavigator navigator = rackController.getNavigator();
	// Stays 0 if the list is empty. If no tested column has an occupied slot, it ends as the first
	// list entry, because the loop runs down to index 0.
	int numberOfColumns = 0;
	// Going from the end of the list means the first column with an occupied slot stops the
	// search.
	for (int i = sortedNumberOfColumnsDomain.size() - 1; i >= 0; i--) {
	    numberOfColumns = sortedNumberOfColumnsDomain.get(i);
	    boolean found = false;
	    // Rows are numbered from 1 up to getRowCount() inclusive, not from 0.
	    for (int rowNumber = 1; rowNumber <= rack.getRowCount(); rowNumber++) {
		Rack.Slot slot = navigator.getSlot(numberOfColumns, rowNumber);
		if (slot.isOccupied()) {
		    found = true;
		    break;
		}
	    }
	    if (found) {
		break;
	    }
	}

	removeIllegalValues(values, numberOfColumns);
    }

}
