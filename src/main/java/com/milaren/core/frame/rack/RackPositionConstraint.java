package com.milaren.core.frame.rack;

import com.milaren.core.api.Role;
import com.milaren.core.api.StateValue;
import com.milaren.core.frame.FrameConstraint;
import com.milaren.core.state.StateValueSet;
import com.milaren.core.state.StateVar;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RackPositionConstraint extends FrameConstraint<StateVar> {
	private static final Logger logger = LoggerFactory.getLogger(RackPositionConstraint.class);
	/**
	 * Shared by all instances: it holds the element whose associations are being read and is null
	 * otherwise.
	 */
	private static Object isConsideringAssociatedPositons = null;

	private StateVar posVar, otherPosVar;
	private Axis axis;
	private Role role;
	private Rack rack;
	private RackController rackController;

	RackPositionConstraint(RackController ctr, StateVar posVar, StateVar otherPosVar, Axis axis) {
		super(ctr, posVar);
		this.posVar = posVar;
		this.otherPosVar = otherPosVar;
		this.axis = axis;
		this.role = ctr.getRole(posVar);
		this.rack = ctr.getRack();
		this.rackController = ctr;

		// On the X axis the row must be read from the Y variable, so otherPosVar is required.
		if(otherPosVar == null && axis == Axis.X) {
			throw new IllegalArgumentException("otherPosVar must not be null for axis X");
		}
	}

	@Override
	public void filterLegalValues(StateValueSet legalValues) {
		if(!legalValues.isDiscrete()) {
			logger.error("Non-discrete legalvalues on : {}", getVar());
			return;
		}

		// Failures in the association step are logged and swallowed so this variable's own
		// filtering below still runs.
		try {
			if(hasAssociations() && isConsideringAssociatedPositons == null && axis == Axis.Y) {
				// Keeps only values that are legal for at least one associated element on the Y
				// axis.
				legalValues.intersection(findAssociatedLegalValues());
			}
		} catch (Exception e) {
			logger.error("Failed finding associated position legal values");
			e.printStackTrace();
		}

		legalValues.intersection(findLegalValues(legalValues));
		logger.debug("Restricting legal values of '{}' to: {}", posVar, legalValues);
	}

	private boolean hasAssociations() {

		return !role.isNone() && rackController.getRackElement(role.getComponentValue()).hasAssociations();
	}

	private List<StateValue> findAssociatedLegalValues() {
		List<StateValue> assocLegals = new ArrayList<>();
		RackElement elm = rack.getElement(role);

		//marks that associated positions are being considered, so the associated constraints don't recurse
		isConsideringAssociatedPositons = elm;

		for (RackElement a : elm.getFullAssociation()) {
			StateVar assocPos = rackController.getPosVar(a.getRole(), axis);
			assocLegals.addAll(assocPos.getLegalValues());
		}

		isConsideringAssociatedPositons = null;
		return assocLegals;
	}

	private List<StateValue> findLegalValues(StateValueSet legalValues) {

		List<StateValue> legals = new ArrayList<>();
		RackNavigator navigator = rackController.getNavigator();
		RackValidator validator = new RackValidator(rackController);

		for (StateValue val: legalValues.getList()) {
			int col, row;
			if(axis == Axis.Y) {
				// A single-column rack always uses column 1, whatever the X variable holds.
				col = rack.hasMultipleColumns() ? getVarValue(Axis.X) : 1;
				row = toInt(val);
			} else {
				col = toInt(val);
				row = getVarValue(Axis.Y);
			}
			Rack.Slot newSlot = navigator.getSlot(col, row);
			Role newRole = newSlot.getRole();

			/*
			Check legality of val by transforming slot, defined by Col/row int values to a role and then check this role is
			legal to be inserted into the rack.
			 */
			// TODO implement more powerful check. I.e for component "tw02 = (2x1)" check that two slots is free and that the root component value of these slots are the same. Solve root component retrieval so that it is possible to find parent from given slot
			if(role.isNone() && newRole.isNone()) {
				legals.add(val);
			} else if(role == newRole || !role.isNone()) {
				if(validator.canMove(newSlot, rack.getElement(role)))
					legals.add(val);
			}
		}

		return legals;
	}

	/**
	 * Look up the defined values (x and y) and return corresponding state value for a given axis
	 * @param a axis to get value for
	 * @return
	 */
	private int getVarValue(Axis a) {
		String posControlIdX = rackController.getPosControlIdX();
		String posControlIdY = rackController.getPosControlIdY();

		StateVar x, y;
		// Decides which of the two variables is X and which is Y by matching IDs against the
		// controller's control ids.
		x = posControlIdX.equals(posVar.getID()) ? posVar : otherPosVar;
		y = posControlIdY.equals(posVar.getID()) ? posVar : otherPosVar;

		StateVar var = a == Axis.X ? x : y;
		return toInt(var.getValue());
	}

	private int toInt(StateValue val) {
		try {
			// Position domains must have decimal integer IDs; the error is logged, then rethrown.
			return Integer.parseInt(val.getID());
		} catch (NumberFormatException e) {
			logger.error("Failed parsing value '{}' as integer for domain of position variable. Domain should be a discrete integer domain corrosponding to number of positions in the rack.", val);
			throw e;
		}
	}

}
