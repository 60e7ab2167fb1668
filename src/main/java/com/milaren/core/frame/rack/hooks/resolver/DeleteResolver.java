package com.milaren.core.frame.rack.hooks.resolver;

import com.milaren.core.ComponentState;
import com.milaren.core.api.Role;
import com.milaren.core.api.StateValue;
import com.milaren.core.frame.rack.RackController;
import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.RackNavigator;
import com.milaren.core.frame.rack.hooks.HookContext;
import com.milaren.core.frame.rack.hooks.HookPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolver class that deletes the component.
 */
public class DeleteResolver implements Resolver {
	private HookContext data;
	private RackElement element;
	/**
	 * When true, the component is deleted even if canDelete reports false.
	 */
	private boolean forceDelete = false;

	public DeleteResolver(HookContext data, RackElement element) {
		this.data = data;
		this.element = element;
	}

	public DeleteResolver(HookContext data, RackElement element, boolean forceDelete) {
		this(data, element);
		this.forceDelete = forceDelete;
	}

	private static final Logger logger = LoggerFactory.getLogger(DeleteResolver.class);

	/**
	 * For ADD_RACK_ELEMENT, success means the slot role was cleared. On every other hook point it
	 * means the component was deleted.
	 */
	@Override
	public boolean execute() {
		if (HookPoint.ADD_RACK_ELEMENT.equals(data.getHookPoint())) {
			// for ADD the role of the element's slot is reset instead of
			// deleting the component directly.
			return resetRackRole(element);

		} else {
			return deleteComponent(data.getRackController(), element);
		}

	}

	private boolean deleteComponent(RackController rc, RackElement elm) {
		// A rack element without a component is reported as unresolved and nothing is deleted.
		if (elm.getComponent() == null) {
			logger.warn("Component is null for rack element: {}", element);
			return false;
		}

		ComponentState comp = elm.getComponent();
		if (!forceDelete && !comp.canDelete()) {
			logger.warn("canDelete false on component: {}", comp);
			return false;
		}

		comp.delete();
		if (rc.getOwner().getWorld().getCurrentComponent() != null) {
			rc.getOwner().getWorld().getCurrentComponent().showPicked(true);
		}
		logger.warn("component deleted.");
		return true;
	}

	/**
	 * Reset the role assigned to slot associated to RackElement. This method
	 * don't delete the component.
	 * 
	 * @param elm
	 */
	private boolean resetRackRole(RackElement elm) {
		RackController rc = data.getRackController();
		RackNavigator navigator = rc.getNavigator();
		Role elmRole = navigator.getSlot(elm).getRole();
		// Success is whatever setValue reports. The component itself is left in place.
		return elmRole.setValue(StateValue.NONE);
	}

	@Override
	public String toString() {
		return "DeleteResolver [element=" + element + ", forceDelete=" + forceDelete + "]";
	}

	/*
	 * Because the Delete Resolver removes the component (or its rack role for
	 * ADD), it doesn't allow the process to continue for MOVE, MUTATE and
	 * ADD_RACK_ELEMENT.
	 */
	@Override
	public boolean allowContinueProcess() {
		switch (data.getHookPoint()) {
		case MOVE:
		case MUTATE:
			return false;

		case ADD_RACK_ELEMENT:
			return false;

		default:
			return true;
		}
	}

}
