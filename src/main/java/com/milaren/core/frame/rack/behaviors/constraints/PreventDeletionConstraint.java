/*
 * Sets each component's delete mode to NEVER while established, keeps the previous mode as
 * constraint data, and puts it back on unestablish.
 */
package com.milaren.core.frame.rack.behaviors.constraints;

import com.milaren.core.ComponentBase;
import com.milaren.core.ComponentState;

public class PreventDeletionConstraint extends AbstractConstraint {
	@Override
	public void establish(ComponentState comp) {
		setConstraintData(comp, comp.getDeleteMode());
		comp.setDeleteMode(ComponentBase.DeleteMode.NEVER);
	}

	@Override
	public void unestablish(ComponentState comp) {
		// Without a prior establish the stored value is null, and that null is passed to
		// setDeleteMode.
		ComponentBase.DeleteMode oldDeleteMode = (ComponentBase.DeleteMode) getConstraintData(comp);
		comp.setDeleteMode(oldDeleteMode);
	}

	@Override
	public String toString() {
		return "PreventDeletionConstraint []";
	}
}
