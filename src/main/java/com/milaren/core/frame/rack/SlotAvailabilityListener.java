/*
 * Keeps the rack's available slots on one axis tied to an integer state variable, and asks the
 * conflict manager before narrowing them past placed elements. The constructor takes the rack and
 * owner from the controller and applies the variable's current value straight away. On each change
 * it collects the elements that would reach past the new limit. If there are any,
 * ConflictManager.solve decides whether the change may go ahead. If it may, or nothing conflicts,
 * it applies the limit, re-shows the current component's pick, records the accepted value and
 * notifies behavior listeners; legality is refreshed in every case.
 */
package com.milaren.core.frame.rack;

import com.milaren.core.ComponentState;
import com.milaren.core.api.StateValue;
import com.milaren.core.frame.rack.behaviors.BehaviorManager;
import com.milaren.core.frame.rack.hooks.ConflictManager;
import com.milaren.core.frame.rack.hooks.HookContext;
import com.milaren.core.frame.rack.hooks.HookPoint;
import com.milaren.core.state.StateListener;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.value.StateValueUtils;
import com.milaren.util.Selectable;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Keeps the rack's available slots on one axis in sync with a state variable.
 */
 class SlotAvailabilityListener implements StateListener {

	private final RackController rackController;
	private final StateVar var;
	private final Axis axis;
	
	/**
	 * Last value that was actually applied; it goes into the hook context as the old value and is
	 * updated only when a change is accepted.
	 */
	private StateValue previousValue;
	private Rack rack;
	private ComponentState owner;
	
	SlotAvailabilityListener(
			RackController rackController,
			StateVar var,
			Axis axis) {
		this.var = var;
		this.axis = axis;
		
		this.rackController = rackController;
		this.rack = rackController.getRack();
		this.owner = rackController.getOwner();
		
		this.previousValue = var.getValue();
		// The initial value is applied with no conflict check, even if elements already lie beyond
		// it.
		this.rack.setAvailableSlots(getValue(), axis);
	}
	
	@Override
	public boolean stateValueChanged(Selectable source) {
		
		int value = getValue();
		
		// Find the elements that should be erased.
		Collection<RackElement> unavailableSlotElements = retrievePotentialUnavailableSlotElements(value);
		
		boolean allowChangeAvailability = false;
		if (!unavailableSlotElements.isEmpty()) {
			// Prepare the event that should trigger conflict manager.
			HookContext hookContext = new HookContext(HookPoint.SET_AVAILABLE_SLOTS, var, previousValue, rackController, rack);
			hookContext.setAvailabilityAxis(axis);
			hookContext.setAvailabilityValue(value);
			// Invoke conflict manager.
			allowChangeAvailability = ConflictManager.solve(hookContext, unavailableSlotElements);
		}			
		
		// Conflict solver succeed (or not needed), let's change the rack's size.
		if (unavailableSlotElements.isEmpty() || allowChangeAvailability){
			(rack).setAvailableSlots(value, axis);
			if (owner.getWorld().getCurrentComponent() != null) {
				owner.getWorld().getCurrentComponent().showPicked(true);
			}
			// Read back from the variable after applying, so a refused change leaves the old
			// accepted value in place for the next conflict check.
			previousValue = var.getValue();
			
			rackController.notifyListeners(BehaviorManager.BehaviorTrigger.AVAILABILITY_CHANGED, owner);
		}
		
		// Update the rack's legality.
		rack.updateLegality();
		
		// Returns true whether or not the change was applied.
		return true;
	}
	
	private Collection<RackElement> retrievePotentialUnavailableSlotElements(int value) {
		return rack.getElements().stream()
					.filter(elm -> isOnUnavailableSlot(elm, value))
					.collect(Collectors.toList());
	}
	
	
	private boolean isOnUnavailableSlot(RackElement elm, int value) {
		
		RackNavigator navigator = rackController.getNavigator();
		
		Position elmPosition = navigator.getPosition(elm);
		Rectangle elmSize = elm.getSize();
		
		if (Axis.X.equals(axis)) {
			// The value is the highest usable position, inclusive: an element at x=3 with width 2
			// covers 3..4, so a value of 4 keeps it (4 > 4 is false) but a value of 3 flags it (4
			// > 3).
			return elmPosition.x + (elmSize.width()-1) > value;
		}
		
		// Any axis other than X is checked against the y position and height, in the same way.
		return elmPosition.y + (elmSize.height()-1) > value;
	}
	
	private int getValue() {
		return StateValueUtils.getInt(var.getValue());
	}

	@Override
	public String getID() {
		return SlotAvailabilityListener.class.getSimpleName() + "-" + this.hashCode();
	}

 }
