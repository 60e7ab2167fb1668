/*
 * Places a rack element at a requested position, shrinking it vertically when needed.
 * findNewPosition asks the validator whether the current size fits at the desired position, then
 * looks for the closest legal position in the same column, and otherwise lowers the height by one
 * and retries until the height reaches zero. execute applies the result by writing the reduced
 * size before moving, and a failed search leaves the element untouched and lets processing
 * continue.
 */
package com.milaren.core.frame.rack.hooks.resolver;

import com.milaren.core.ComponentState;
import com.milaren.core.frame.rack.Axis;
import com.milaren.core.frame.rack.Position;
import com.milaren.core.frame.rack.RackController;
import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.RackNavigator;
import com.milaren.core.frame.rack.RackValidator;
import com.milaren.core.frame.rack.Rectangle;
import com.milaren.core.frame.rack.SizeHelper;
import com.milaren.core.frame.rack.hooks.HookContext;
import com.milaren.core.state.StateVar;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Search a legal position vertically near to the desired position. When not
 * find a place, continue to reduce the height till to find a legal position.
 */
public class FitSomeWhere implements Resolver {

	RackController rc;
	Position currentPosition;
	Position desideredPosition;
	RackElement element;
	/**
	 * Working size; the search lowers its height in place, and execute reads the final value.
	 */
	Rectangle elmSize;
	boolean allowContinueProcess;

	public FitSomeWhere(HookContext data, RackElement element) {
		this.rc = data.getRackController();
		this.element = element;
		this.elmSize = element.getSize();
		RackNavigator navigator = rc.getNavigator();
		Position elmPosition = navigator.getPosition(element);
		this.currentPosition = elmPosition;
		this.desideredPosition = data.getNewPosition();
	}

	@Override
	public boolean execute() {
		Position newPosition = findNewPosition(element.getComponent());
		if (newPosition == null) {
			// No height down to one fitted, so the element keeps its size and position.
			allowContinueProcess = true;
			return false;
		} else {
			// Resizing comes first so the move uses the reduced height; for example, a height of 3
			// that fits only at 1 sets the Y size variable to "1" before moving.
			mutateRackElement(element, elmSize);
			moveRackElement(currentPosition, newPosition);
			return true;
		}
	}

	private Position findNewPosition(ComponentState component) {

		RackValidator validator = rc.getValidator();

		if (elmSize.height() == 0) {
			return null;
		}

		boolean canInsert = validator.canInsert(elmSize, desideredPosition, component);
		if (canInsert) {
			return desideredPosition;
		} else {
			Position newPosition = getNewPosition(component);
			if (newPosition != null) {
				return newPosition;
			} else {
				// Each failed height adds one recursion level, so the depth grows with the
				// starting height.
				elmSize = Rectangle.of(elmSize.width(), elmSize.height() - 1);
				return findNewPosition(component);
			}
		}

	}

	private Position getNewPosition(ComponentState component) {
		RackNavigator navigator = rc.getNavigator();
		Collection<Position> positionsToSkip = new ArrayList<Position>();
		// Excluding the current position keeps the search from returning the spot the element
		// already occupies.
		positionsToSkip.add(currentPosition);
		return navigator.findClosestLegalPositionSameColumn(elmSize, desideredPosition, component, positionsToSkip);
	}

	private void moveRackElement(Position fromPosition, Position toPosition) {
		rc.moveRackElement(fromPosition, toPosition);
		rc.updateGeometricSizeVariables();
		this.rc.getOwner().getWorld().getCurrentComponent().showPicked(true);
	}

	private void mutateRackElement(RackElement elm, Rectangle newSize) {
		if (newSize.equals(elm.getSize()) || newSize.height() <= 0)
			return;
		SizeHelper sizeHelper = rc.getSizeHelper();
		StateVar sizeVar = sizeHelper.getSizeVar(elm.getComponent(), Axis.Y);
		sizeVar.setValue(Integer.toString(newSize.height()));
		rc.updateGeometricSizeVariables();
		this.rc.getOwner().getWorld().getCurrentComponent().showPicked(true);
	}

	@Override
	public boolean allowContinueProcess() {
		return allowContinueProcess;
	}

}
