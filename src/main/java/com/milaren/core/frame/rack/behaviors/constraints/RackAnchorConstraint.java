/*
 * Keeps a component's vertical position anchored to the top or bottom row of the rack navigator's
 * range, leaving its x unchanged. establish creates a PositionAmender per component, which moves
 * the element to the anchored spot and freezes its y variable with a constant constraint. The
 * amender is stored as constraint data, registered as a rack controller listener, and linked back
 * from the rack element. On relevant rack events it re-checks the position and, if it has drifted,
 * unlocks, moves and relocks. unestablish undoes these steps.
 */
package com.milaren.core.frame.rack.behaviors.constraints;

import com.google.common.base.MoreObjects;
import com.milaren.core.ComponentState;
import com.milaren.core.frame.rack.Position;
import com.milaren.core.frame.rack.Rack;
import com.milaren.core.frame.rack.RackControllerListener;
import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.RackEvent;
import com.milaren.core.frame.rack.Range2D;
import com.milaren.core.frame.rack.behaviors.Anchor;
import com.milaren.core.frame.rack.behaviors.BehaviorManager;
import com.milaren.core.state.StateVar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RackAnchorConstraint extends AbstractConstraint {
	private static final Logger logger = LoggerFactory
			.getLogger(RackAnchorConstraint.class);

	private final Anchor anchor;

	public RackAnchorConstraint(Anchor anchor) {
		this.anchor = anchor;
	}

	@Override
	public void establish(ComponentState comp) {
		super.establish(comp);

		// Move to the anchored position, then lock position
		PositionAmender amender = new PositionAmender(comp);
		// The move must come before the lock, because the lock fixes y at whatever value the
		// variable holds at that moment.
		amender.moveAndLock();
		setConstraintData(comp, amender);

		// Register for recieving events about possible updates
		getRackController().addListener(amender);
		
		// Set bi-directional dependency
		amender.element.setAnchorConstraint(this);
	}

	@Override
	public void unestablish(ComponentState comp) {
		// The amender is taken before super.unestablish removes it. The lock and listener are then
		// dropped before the element's back reference is cleared.
		PositionAmender amender = (PositionAmender) getConstraintData(comp);

		amender.unlockPosition();
		getRackController().removeListener(amender);

		super.unestablish(comp);
		
		//Remove bi-directional dependency
		amender.element.setAnchorConstraint(null);
	}

	/**
	 * Relocks y at its current value without moving; disableConstraint only unlocks. In both cases
	 * the amender stays registered as a listener, so a later update can still move and relock.
	 */
	public void enableConstraint(ComponentState comp) {
		PositionAmender amender = (PositionAmender) getConstraintData(comp);

		amender.lockPosition();
	}

	public void disableConstraint(ComponentState comp) {
		PositionAmender amender = (PositionAmender) getConstraintData(comp);

		amender.unlockPosition();
	}
	
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
			.add("anchor", anchor)
			.toString();
	}


	/**
	 * Per-component helper that holds the component, its rack element and its y position variable,
	 * all resolved once at construction.
	 */
	private class PositionAmender implements RackControllerListener {
		private final ComponentState component;
		private final RackElement element;
		private final StateVar posYvar;

		public PositionAmender(ComponentState component) {
			this.component = component;
			this.element = getRackController().getRackElement(component);
			this.posYvar = getRackController().getPosYVar(component);
		}

		private void lockPosition() {
			// Uses the ID of the variable's current value as the constant, freezing y where it is
			// now.
			String value = posYvar.getValue().getID();
			posYvar.setConstantConstraint(value);
		}

		private void unlockPosition() {
			posYvar.removeConstantConstraint();
		}

		private void moveAndLock() {
			moveToAnchor();
			lockPosition();
		}

		private void moveToAnchor() {
			Position actualPosition = getCurrentPosition(component);
			Position newPosition = getAnchoredPosition(component);
			getRackController().moveRackElement(actualPosition, newPosition);
		}

		@Override
		public void update(RackEvent event) {
			// Only update constraint when changes do so,
			// And only update when not satisfied
			if (checkUpdateConstraint(event)
					&& !isConstraintSatisfied(component)) {
				logger.info(
						"Updating position of component {} in order to not violate constraint.",
						component);
				// Unlocks first, as establish starts unlocked, so the move begins from a free y
				// and the lock is then set afresh at the new y.
				unlockPosition();
				moveAndLock();
			}
		}

		private boolean checkUpdateConstraint(RackEvent event) {
			BehaviorManager.BehaviorTrigger trigger = event.getTrigger();
			
			// Only these four triggers cause a re-check; any other trigger is ignored.
			return trigger == BehaviorManager.BehaviorTrigger.AVAILABILITY_CHANGED 
					|| trigger == BehaviorManager.BehaviorTrigger.GENERAL
					|| trigger == BehaviorManager.BehaviorTrigger.ELEMENT_RESIZED
					|| trigger == BehaviorManager.BehaviorTrigger.ELEMENT_MOVED;
		}
		
		private boolean isConstraintSatisfied(ComponentState comp) {
			Position current = getCurrentPosition(comp);
			Position anchored = getAnchoredPosition(comp);

			return current.equals(anchored);
		}

		private Position getCurrentPosition(ComponentState comp) {
			RackElement elm = getRackController().getRackElement(comp);
			return getNavigator().getPosition(elm);
		}

		/**
		 * Keeps the current x and computes only y. An anchor other than TOP or BOTTOM logs an
		 * error and returns null.
		 */
		private Position getAnchoredPosition(ComponentState comp) {
			RackElement elm = getRackController().getRackElement(comp);
			Position oldPos = getNavigator().getPosition(elm);
			Range2D<Rack.Slot> availableRange = getRackController().getNavigator().getRange();
			
			Position newPos;

			switch (anchor) {
			case TOP:
				newPos = findTopAnchorPosition(availableRange, oldPos);
				break;
			case BOTTOM:
				newPos = findBottomAnchorPosition(elm.getSize().height(),
						availableRange, oldPos);
				break;
			default:
				logger.error("Unsuported rack border: {}", anchor);
				newPos = null;
			}

			return newPos;
		}

		private Position findTopAnchorPosition(Range2D<Rack.Slot> range, 
				Position oldPos) {
			Range2D<Rack.Slot> firstRow = range.firstRow();
			// This is the y of the first slot in the range's first row.
			int y = getNavigator().getPosition(firstRow.getFirst()).y;
			return Position.of(oldPos.x, y);
		}

		private Position findBottomAnchorPosition(int elmHeight,
				Range2D<Rack.Slot> range, Position oldPos) {
			Range2D<Rack.Slot> lastRow = range.lastRow();
			
			int y = getNavigator().getPosition(lastRow.getFirst()).y;
			// Shifts up by height minus one so the element's last row lands on the range's last
			// row. Example: a last-row y of 10 and a height of 3 give a y of 8.
			y -= (elmHeight - 1);

			return Position.of(oldPos.x, y);
		}
		
		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
				.add("component", component)
				.toString();
		}
	}
}
