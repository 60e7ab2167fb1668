/*
 * Links a role variable to the rack. updateFrame registers the variable's current component as a
 * rack element, and remove unregisters it unless the owner is being deleted. When the controller's
 * filterRackRoleLegals flag is set, filterLegalValues narrows the variable's legal component types
 * to those with room at the variable's slot. Legal values that are not component types are kept
 * unchanged.
 */
package com.milaren.core.frame.rack;

import com.milaren.core.ComponentState;
import com.milaren.core.api.StateValue;
import com.milaren.core.frame.FrameConstraint;
import com.milaren.core.proto.ComponentType;
import com.milaren.core.state.RoleVar;
import com.milaren.core.state.StateValueSet;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A constraint applied on rack roles (role var identifies a component which is part of the rack)
 */
class RackRoleConstraint extends FrameConstraint<RoleVar> {
	private static final Logger logger = LoggerFactory.getLogger(RackRoleConstraint.class);

	private ComponentState current;
	private RackController rackController;

	/**
	 * @invisible
	 * @param ctr
	 * @param role
	 */
	RackRoleConstraint(RackController ctr, RoleVar role) {
		super(ctr, role);
		this.rackController = ctr;
		// This starts as the role's component value and is replaced on each updateFrame, so remove
		// unregisters the component most recently set.
		this.current = (ComponentState) role.getComponentValue();
	}

	/**
	 * @invisible
	 * @param curComp
	 */
	@Override
	public void updateFrame(ComponentState curComp) {
		current = curComp;
		rackController.addRackElement(curComp, getVar());
	}

	/**
	 * @invisible
	 */
	@Override
	public void remove() {
		// During deletion of the owner, the element is left registered.
		if(rackController.getOwner().isDeleting()) {
			return;
		}
		rackController.removeRackElement(current, getVar());
	}

	@Override
	public void filterLegalValues(StateValueSet legalValues) {
		if(!legalValues.isDiscrete()) {
			logger.error("Non-discrete legalvalues on : {}", getVar());
			return;
		}

		if(rackController.filterRackRoleLegals) {
			List<StateValue> rackLegals = findRackLegals(legalValues);
			legalValues.intersection(rackLegals);
		}
	}

	private List<StateValue> findRackLegals(StateValueSet legalValues) {

		List<StateValue> legals = new ArrayList<>();
		RackNavigator navigator = rackController.getNavigator();
		RackValidator validator = new RackValidator(rackController);

		for (StateValue svalue: legalValues.getList()) {

			// Only component types are checked against the rack. Every other value is kept.
			if(svalue instanceof ComponentType) {
				ComponentType cvalue = (ComponentType) svalue;
				Rack.Slot slot = navigator.getSlot(getVar());
				SizeHelper sizeHelper = rackController.getSizeHelper();

				// The slot is looked up through this role variable, and the type's rack size comes
				// from SizeHelper. For example, a type two slots wide needs room to the side of
				// that slot.
				boolean hasRoom = validator.canInsert(sizeHelper.findSize(cvalue), slot, cvalue);
				if(hasRoom) {
					legals.add(cvalue);
				} else if(slot.isOccupiedBy(slot.getRole())) {
					// keep the value if the slot is occupied by its own role
					legals.add(cvalue);
				}
			} else {
				legals.add(svalue);
			}
		}

		return legals;
	}

}
