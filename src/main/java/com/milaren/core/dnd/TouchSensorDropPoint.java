package com.milaren.core.dnd;

import com.milaren.core.ComponentState;
import com.milaren.core.api.Role;
import com.milaren.core.api.StateControl;
import com.milaren.core.frame.rack.RackController;
import com.milaren.core.state.RoleVar;
import com.milaren.util.Selectable;
import com.milaren.util.debug.DebugController;
import com.milaren.visual.sensor.TouchSensor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * A TouchSensorDropPoint is a place where a component can be dropped on,
 * provided that the drag-event holds a DropObject.
 * For this purpose, TouchSensors are implemented as DropPoints.
 * The role this drop point stands for is stored in a StateControl-object, therefore
 * behavior depending on the role can be programmed by using this StateControl-object.
 * 
 */
public class TouchSensorDropPoint implements Selectable {
	private final static Logger logger = LoggerFactory.getLogger(TouchSensorDropPoint.class);
	private final TouchSensor touchSensor;
	private final StateControl role;
	/**
	 * Kept after deactivate(), so re-entering during the same drag reuses the action and its
	 * cached legality.
	 */
	private DropAction currentAction = null;
	private boolean active;

	public TouchSensorDropPoint(TouchSensor ts, StateControl role) {
		touchSensor = ts;
		this.role = role;
	}
	/* Return ID of touchsensor.
	 */
	@Override
	final public String getID() {
		// ID, name and description all return the same sensor reference.
		return touchSensor.getSensorRef();
	}
	/* Return name of touchsensor.
	 */
	@Override
	final public String getName() {
		return touchSensor.getSensorRef();
	}
	/* Return description of touchsensor.
	 */
	@Override
	final public String getDescription() {
		return touchSensor.getSensorRef();
	}

	/* returns true when this drop-point is the current active one
	 * for a dropped DropObject.
	 */
	public boolean isActive() {
		return active;
	}

	/* returns true if current drop action is a legal action.
	 * otherwise, it returns false, which indicates the
	 * drop is not allowed.
	 */
	public boolean canDropLegally() {
		// With no action, activate() never succeeded for a drop, so the drop counts as illegal.
		return (currentAction == null ? false: currentAction.isLegal());
	}

	/* performs the current action for this drop-point.
	 * currentAction should be created in an 'activate' call.
	 */
	public boolean drop() {
		// Call only after activate() has set an action for this drag.
		return currentAction.execute();
	}

	/* Called on mouse drag over the area of this TouchSensor - when this TouchSensor
	 * is not yet active.
	 */
	public void activate(DropObject<ComponentState> obj) {
		// Repeated drag-over events while already active are ignored.
		if (isActive()) {
			return;
		}
		final DropObject.DropObjectType dropObjectType = obj.getType();
		final DropAction.DropActionType actionType = match(dropObjectType);
		/* if the action is not known, this drop point should not be active.
		*/
		if (actionType == null) {
			return;
		}
		/* if role is an assigned role, it should not be active.
		*/
		if (!role.isNone()) {
			return;
		}

		/* Check the rack controller - maybe it's not allowed to perform
		 * drag & drop action on this sensor.
		 */
		if (role instanceof RoleVar) {
			final RoleVar rv = (RoleVar) role;
			final RackController rackController = rv.getRackController();
			// Without a rack controller there is no extra restriction on activation.
			if (rackController != null) {
				if (!rackController.canActivateDropPoints(rv, obj.getObject())) {
					return;
				}
			}
		}

		// currentAction is the action that CAN be triggered.
		// however, it is not marked as ready to execute.
		this.currentAction = createAction(obj);
		// The action is set before active, because the feedback update below reads
		// currentAction.isLegal() whenever active is true.
		this.active = true;
		updateTouchSensorVisualFeedback();
	}

	/* Called on mouse drag exit over the area of this TouchSensor - when this
	 * TouchSensor is active.
	 */
	public void deactivate() {
		if (isActive()) {
			active = false;
			updateTouchSensorVisualFeedback();
		}
	}

	/* calculates the visual feedback according to
	 * the state of this drop point, and sends this
	 * to the visual touchsensor.
	 */
	private void updateTouchSensorVisualFeedback() {
		if (!isActive()) {
			touchSensor.hideDropPoint();
		}
		else {
		    if (currentAction.isLegal()) {
				// green light
		    	touchSensor.showDropPoint(true);
		    }
		    else {
		    	// illegal action
		    	touchSensor.showDropPoint(false);
		    }
		}
	}

	/* perform creation of an action. this action is performed when the user
	 * drops the wrapped object over this TouchSensorDropPoint. For an unsupported
	 * drop object type, null is returned.
	 */
	private DropAction createAction(DropObject<ComponentState> obj) {

		// the current action can only be replaced with a different action if obj has
		// a different drag id.
		if (currentAction != null && obj.getDragId() == currentAction.getDragId()) {
			// The same drag id means the same drag, so the existing action and its cached
			// isLegal() result are kept.
			logger.debug(DebugController.DEV, "action already created: {}.", currentAction);
			return currentAction;
		}

		if (obj.getType() == DropObject.DropObjectType.COMPONENT) {
			ComponentState comp = obj.getObject();
			// This cast requires that the StateControl given to the constructor also implements
			// Role.
			return new DisconnectConnectDropAction((Role) role, comp, obj.getDragId());
		}
		else {
			logger.error(DebugController.DEV, "droppoint: {}. Unsupported drop object type: {}", this, obj.getType());
			return null;
		}
	}

	/* look up the correct drop action for an incoming dropType.
	 */
	private DropAction.DropActionType match(DropObject.DropObjectType dropType) {
		// Only COMPONENT maps to an action; COMPONENTTYPE gives null, and activate() then returns
		// without activating.
		return (dropType == DropObject.DropObjectType.COMPONENT ? DropAction.DropActionType.COMPONENT_MOVECONNECT : null);
	}

	@Override
	public String toString() {
		return getID();
	}

}
