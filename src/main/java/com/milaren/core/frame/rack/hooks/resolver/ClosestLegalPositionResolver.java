package com.milaren.core.frame.rack.hooks.resolver;

import com.milaren.core.ComponentState;
import com.milaren.core.api.Role;
import com.milaren.core.frame.rack.Position;
import com.milaren.core.frame.rack.RackController;
import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.RackNavigator;
import com.milaren.core.frame.rack.Rectangle;
import com.milaren.core.frame.rack.SizeHelper;
import com.milaren.core.frame.rack.hooks.HookContext;
import com.milaren.core.frame.rack.hooks.HookPoint;

/**
 * Moves the element to the legal position closest to where it stood when this resolver was built.
 * It fails, changing nothing, when the navigator finds no such position.
 */
public class ClosestLegalPositionResolver implements Resolver {

	private RackController rc;
	private HookPoint hookPoint;
	private Position currentPosition;
	private RackElement element;

	/**
	 * @param data The hook context, providing the rack controller and the hook
	 *            point.
	 * @param element The element that has been added.
	 */
	public ClosestLegalPositionResolver(HookContext data, RackElement element) {
		this.rc = data.getRackController();
		this.element = element;
		hookPoint = data.getHookPoint();

		// The position is captured here, before execute runs, and is used both as the search
		// origin and as the source of the move.
		RackNavigator navigator = this.rc.getNavigator();
		Position elmPosition = navigator.getPosition(element);
		currentPosition = elmPosition;
	}

	@Override
	public boolean execute() {
		RackNavigator navigator = rc.getNavigator();
		SizeHelper sizeHelper = rc.getSizeHelper();

		ComponentState component = element.getComponent();
		Rectangle componentSize = sizeHelper.findSize(component);
		Position legalPosition = navigator.findClosestLegalPosition(componentSize, currentPosition, component);
		if (legalPosition == null) {
			return false;
		} else {
			if (HookPoint.ADD_RACK_ELEMENT.equals(hookPoint)) {
				// only for ADD the rack element is added internally before
				// being moved. For MOVE and MUTATE no.
				insertRackElement(currentPosition);
			}
			// Geometry variables are recomputed after the move, and the owner world's current
			// component is then shown as picked again.
			moveRackElement(currentPosition, legalPosition);
			return true;
		}
	}

	/**
	 * Adds the rack element internally, using the role of the slot at the
	 * specified position.
	 * 
	 * @param fromPosition
	 */
	private void insertRackElement(Position fromPosition) {
		RackNavigator navigator = rc.getNavigator();
		Role oldRole = navigator.getSlot(fromPosition).getRole();

		ComponentState comp = element.getComponent();
		rc.addRackElementInternal(comp, oldRole);
	}

	private void moveRackElement(Position fromPosition, Position toPosition) {
		rc.moveRackElement(fromPosition, toPosition);
		rc.updateGeometricSizeVariables();

		this.rc.getOwner().getWorld().getCurrentComponent().showPicked(true);
	}

	@Override
	public String toString() {
		return "ClosestLegalPositionResolver [currentPosition=" + currentPosition + ", element=" + element + "]";
	}

}
