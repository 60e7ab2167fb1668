/*
 * Maps a hook context and a rack element to a single Conflict value. The public detectConflict
 * dispatches on the hook point: move, mutate and insert each work out which slot and size to test
 * and pass them to one shared check, while the availability and geometric hook points return a
 * fixed conflict without looking at the rack. The shared check builds the range covering that size
 * from the slot and runs its tests in a fixed order, returning the first failure. No path ever
 * returns NO_CONFLICT.
 */
package com.milaren.core.frame.rack.hooks;

import com.milaren.core.ComponentState;
import com.milaren.core.api.Role;
import com.milaren.core.frame.rack.Position;
import com.milaren.core.frame.rack.Rack;
import com.milaren.core.frame.rack.RackController;
import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.RackNavigator;
import com.milaren.core.frame.rack.RackValidator;
import com.milaren.core.frame.rack.Range2D;
import com.milaren.core.frame.rack.Rectangle;
import com.milaren.core.proto.ComponentType;

public class ConflictDetector {

	/**
	 * Private constructor; every entry point is static.
	 */
	private ConflictDetector() {
	}

	public static Conflict detectConflict(HookContext data, RackController ctr,
			RackElement element) {
		switch (data.getHookPoint()) {
		case MOVE:
			return detectMoveConflict(data, ctr, element);
		case MUTATE:
			return detectMutateConflict(data, ctr, element);
		case ADD_RACK_ELEMENT:
			return detectInsertElementConflict(ctr, element);
		case SET_AVAILABLE_SLOTS:
			return Conflict.SLOT_UNAVAILABLE; // this is the only case available
		case UPDATE_GEOMETRIC_VARIABLES:
			return Conflict.GEOMETRIC_SIZE; // this is the only case available
		default:
			throw new UnsupportedOperationException("Hook point not handled.");
		}
	}

	// detect conflict after adding an element
	private static Conflict detectInsertElementConflict(RackController ctr,
			RackElement elm) {

		// Insert tests the element where it already sits, finding its slot by role and using its
		// own size.
		RackNavigator navigator = ctr.getNavigator();

		Rectangle size = elm.getSize();
		Role elmRole = elm.getRole();
		Rack.Slot elmSlot = navigator.getSlot(elmRole);

		return detectConflict(ctr, elmRole, elmSlot, size);
	}

	// detect conflict after Move
	private static Conflict detectMoveConflict(HookContext data,
			RackController ctr, RackElement element) {
		Position newPosition = data.getNewPosition();

		RackNavigator navigator = ctr.getNavigator();

		// Move tests the slot at the requested new position, keeping the element's current size.
		Rack.Slot elmSlot = navigator.getSlot(newPosition);
		Role elmRole = element.getRole();
		Rectangle size = element.getSize();
		return detectConflict(ctr, elmRole, elmSlot, size);
	}

	// detect conflict after mutate (resize)
	private static Conflict detectMutateConflict(HookContext data,
			RackController ctr, RackElement elm) {
		Rectangle newSize = data.getNewSize();

		RackNavigator navigator = ctr.getNavigator();

		// Mutate keeps the element's current slot but tests the new size taken from the hook
		// context.
		Rack.Slot elmSlot = navigator.getSlot(elm);
		Role elmRole = elm.getRole();
		return detectConflict(ctr, elmRole, elmSlot, newSize);
	}

	private static Conflict detectConflict(RackController ctr, Role elmRole,
			Rack.Slot elmSlot, Rectangle size) {
		RackNavigator navigator = ctr.getNavigator();
		// A fresh validator is built from the controller on every call.
		RackValidator validator = new RackValidator(ctr);

		// get range ------------------------------------------------------------------
		
		Range2D<Rack.Slot> range = navigator.getRange(elmSlot, size);
		// A null or empty range is reported as GENERIC_CONFLICT, not SLOT_NOT_EXISTING.
		if (range == null || range.isEmpty())
			return Conflict.GENERIC_CONFLICT;

		// If the size asks for three slots but only two can be gathered, the range size differs
		// and SLOT_NOT_EXISTING is returned.
		if (!range.getSize().equals(size))
			return Conflict.SLOT_NOT_EXISTING;
		
		// first check if there a element with incompatible slot constraint insertionSlot -----------------

		if (elmSlot != null && elmSlot.getRole() != elmRole
				&& elmSlot.isInsertionSlot())
			return Conflict.SLOT_INSERTION_OCCUPIED;
		
		// check each slot of the range ---------------------------------
		for (Rack.Slot slot : range) {
			// Occupancy is tested before availability for each slot, so a slot that is both taken
			// by another role and unavailable reports SLOT_OCCUPIED, and the first failing slot in
			// iteration order decides the result.
			if (slot.isOccupiedByOthers(elmRole))
				return Conflict.SLOT_OCCUPIED;

			if (!slot.isAvailable())
				return Conflict.SLOT_UNAVAILABLE;
		}
		

		// Restrictions are checked against the component type; a role with a null component value
		// passes null here.
		if (!validator.isCompliantWithRestrictions(range,
				getComponentType(elmRole)))
			return Conflict.SLOT_RESTRICTION;

		// The width check receives the raw component value, not its type.
		if (!validator.isGeometricWidthValid(range, elmRole.getComponentValue()))
			return Conflict.GEOMETRIC_SIZE;
		
		// Reached only when every check passed, so callers get GENERIC_CONFLICT whenever no
		// specific cause was found.
		return Conflict.GENERIC_CONFLICT;
	}

	private static ComponentType getComponentType(Role role) {
		// A component value that is not a ComponentState throws ClassCastException here, while
		// null falls through to a null type.
		ComponentState cmp = ((ComponentState) role.getComponentValue());
		return cmp != null ? cmp.getTypeData() : null;
	}

}
