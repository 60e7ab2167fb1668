/*
 * Moves a rack element when the position control for one axis changes value. stateValueChanged
 * compares the remembered previous value with the control's current value, rebuilds the old and
 * new positions from the Y control and, when the rack has several columns, the X control. If the
 * move is legal or the conflict hook allows it, it repositions associated elements, moves the
 * element and notifies behaviors. The first notification only records the value, because oldValue
 * starts as null. A static marker shared by all instances makes nested association updates,
 * triggered while associated Y variables are being set, skip that step.
 */
package com.milaren.core.frame.rack;

import com.milaren.core.ComponentState;
import com.milaren.core.api.StateControl;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RackPositionListener implements StateListener {
	private static final Logger logger = LoggerFactory.getLogger(RackPositionListener.class);
	/**
	 * Shared across every listener instance. It is non-null only while one element's associations
	 * are being repositioned, so listeners fired by those setValue calls do not start their own
	 * association pass.
	 */
	private static RackElement isMovingAssociatedComps = null;
	private final StateControl posVarY;
	private final StateControl posVarX;
	private RackController rackController;
	/**
	 * Previous value of this listener's axis control. While it is null, no move is attempted.
	 */
	private StateValue oldValue;
	private Axis axis;
	/**
	 * When true, value changes are still recorded in oldValue, but the rack is not moved.
	 */
	private boolean blockMoving = false;

	/**
	 * @invisible
	 * @param rackController
	 * @param posY
	 * @param posX
	 * @param axis
	 */
	RackPositionListener(RackController rackController, StateControl posY, StateControl posX, Axis axis) {
		this.posVarY = posY;
		this.posVarX = posX;
		this.axis = axis;
		this.rackController = rackController;
	}

	/**
	 * @invisible
	 * @param rackController
	 * @param posY
	 * @param axis
	 */
	RackPositionListener(RackController rackController, StateControl posY, Axis axis) {
		this.posVarY = posY;
		this.posVarX = null;
		this.axis = axis;
		this.rackController = rackController;

		// A single-control instance has no X control, so getPosVar(Axis.X) would return null.
		if(axis != Axis.Y)
			throw new IllegalArgumentException("Axis mut be Y for single axis instance");
	}

	/**
	 * @invisible
	 * @param block
	 */
	void block(boolean block) {
		blockMoving = block;
	}

	@Override
	public boolean stateValueChanged(Selectable source) {

		StateControl posVar = getPosVar(axis);
		Rack rack = rackController.getRack();

		logger.info("Changed element position on axis " + axis + "position: {} -> {}", oldValue, posVar.getValue());

		if(oldValue != null) {
			boolean isDifferentValue = !oldValue.equals(posVar.getValue());

			RackNavigator navigator = rackController.getNavigator();

			if(!blockMoving && isDifferentValue) {
				Position oldPos = getOldPosition();
				Position newPos = getNewPosition();

				// The element is found through the role in the slot at the old position, because
				// the rack has not been moved yet.
				RackElement elementInOldPos = rack.getElement(navigator.getSlot(oldPos).getRole());

				if (elementInOldPos != null) {
					// A value outside the control's legal set can still be accepted if
					// ConflictManager resolves the MOVE hook built with the target position.
					boolean legalMove = posVar.isLegalValue(posVar.getValue().toString());
					boolean allowIllegalMove = false;
					if (!legalMove) {
						HookContext data = new HookContext(HookPoint.MOVE, posVar, oldValue, rackController, rack);
						data.setNewPosition(newPos);
						allowIllegalMove = ConflictManager.solve(data, elementInOldPos);
					}
					if (legalMove || allowIllegalMove) {
						// Associated elements are updated before the element itself is moved.
						updateAssociatedElements(elementInOldPos, newPos);
						rack.move(oldPos, newPos);
						rackController.notifyListeners(BehaviorManager.BehaviorTrigger.ELEMENT_MOVED, rackController.getRackComponents());
					}
					// Legality is recomputed after every attempted move, including a refused one.
					rack.updateLegality();
				} else {
					logger.error("there is no element on position: {}", oldPos);
				}
			}
		}
		// The value is recorded even when the move was blocked or refused, so the next change is
		// compared against it.
		oldValue = posVar.getValue();

		rackController.updateGeometricSizeVariables();

		ComponentState currentCoponent = rackController.getOwner().getWorld().getCurrentComponent();
		if(currentCoponent != null) { // there may be no current component
			currentCoponent.showPicked(true);
		}

		return true;
	}

	private void updateAssociatedElements(RackElement source, Position newPos) {
		// Only Y-axis moves propagate to associated elements.
		if(source.hasAssociations() && axis == Axis.Y && isMovingAssociatedComps == null) {
			isMovingAssociatedComps = source;
			Collection<RackElement> fullAssociation = source.getFullAssociation();

			System.out.println("Associations for " + source + " will now be updated: " + fullAssociation);

			rackController.getBehaviorManager().blockBehaviors(true);
			for (RackElement a : fullAssociation) {
				StateVar var = rackController.getPosVar(a.getRole(), axis);
				// For example, a new position of (2,5) sets each associated element's Y variable
				// to "5".
				String val = String.valueOf(newPos.get(axis));
				if(!var.setValue(val)) {
					logger.error("Value '{}' was not in domain of associated element: {}", val, a);
				}
			}
			isMovingAssociatedComps = null;
			rackController.getBehaviorManager().blockBehaviors(false);
		}
	}

	/**
	 * @invisible
	 * @return
	 */
	private Position getOldPosition() {
		int oldVal = StateValueUtils.getInt(oldValue);
		int oldX, oldY;
		if(axis == Axis.X) {
			oldX = oldVal;
			oldY = StateValueUtils.getInt(posVarY.getValue());
		} else {
			boolean hasMultipleColumns = rackController.getRack().hasMultipleColumns();
			// On a single-column rack, column 1 is used, so the X control is not read.
			oldX = hasMultipleColumns ? StateValueUtils.getInt(posVarX.getValue()) : 1;
			oldY = oldVal;
		}
		return Position.of(oldX, oldY);
	}

	/**
	 * @invisible
	 * @return
	 */
	private Position getNewPosition() {
		int newVal = StateValueUtils.getInt(getPosVar(axis).getValue());
		Position old = getOldPosition();
		// For example, on the Y axis with an old value of 3, an X control value of 2 and a new
		// value of 5, the old position is (2,3) and the new one is (2,5).
		return axis == Axis.X ? Position.of(newVal, old.y) : Position.of(old.x, newVal);
	}

	/**
	 * @invisible
	 * @param d
	 * @return
	 */
	private StateControl getPosVar(Axis d) {
		if(d == Axis.Y)
			return posVarY;
		return posVarX;
	}

	@Override
	public String getID() {
		return RackPositionListener.class.getSimpleName() + "-" + hashCode();
	}
}
