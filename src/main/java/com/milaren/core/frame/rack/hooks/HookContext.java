/*
 * Carries the parameters of one hook invocation to the conflict detector and resolvers. The
 * constructors fix the hook point, controller and rack, optionally with a changed state variable
 * and its previous value. The new position, new size and availability axis and value are set
 * afterwards through setters and stay null or zero until then.
 */
package com.milaren.core.frame.rack.hooks;

import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateValue;
import com.milaren.core.frame.rack.Axis;
import com.milaren.core.frame.rack.Position;
import com.milaren.core.frame.rack.Rack;
import com.milaren.core.frame.rack.RackController;
import com.milaren.core.frame.rack.Rectangle;

public class HookContext {

	private RackController rc;
	private Rack rack;
	private HookPoint hookPoint;
	private StateControl variable;
	private StateValue oldValue;

	/**
	 * The conflict detector reads this for MOVE and looks up the slot from it, so it must be set
	 * before detection at that hook point.
	 */
	private Position newPosition;
	/**
	 * The conflict detector reads this for MUTATE in place of the element's current size.
	 */
	private Rectangle newSize;

	private Axis availabilityAxis;
	private int availabilityValue;

	public HookContext(HookPoint hookPoint, RackController rc, Rack rack) {
		this.hookPoint = hookPoint;
		this.rc = rc;
		this.rack = rack;
	}

	public HookContext(HookPoint hookPoint, StateControl variable,
			StateValue oldValue, RackController rc, Rack rack) {
		this(hookPoint, rc, rack);
		this.variable = variable;
		this.oldValue = oldValue;
	}

	public HookPoint getHookPoint() {
		return hookPoint;
	}

	public StateControl getVariable() {
		return variable;
	}

	public StateValue getOldValue() {
		return oldValue;
	}

	public RackController getRackController() {
		return rc;
	}

	public Rack getRack() {
		return rack;
	}

	public Position getNewPosition() {
		return newPosition;
	}

	public void setNewPosition(Position newPosition) {
		this.newPosition = newPosition;
	}

	public Rectangle getNewSize() {
		return newSize;
	}

	public void setNewSize(Rectangle newSize) {
		this.newSize = newSize;
	}

	public Axis getAvailabilityAxis() {
		return availabilityAxis;
	}

	public void setAvailabilityAxis(Axis availabilityAxis) {
		this.availabilityAxis = availabilityAxis;
	}

	public int getAvailabilityValue() {
		return availabilityValue;
	}

	public void setAvailabilityValue(int availabilityValue) {
		this.availabilityValue = availabilityValue;
	}

}
