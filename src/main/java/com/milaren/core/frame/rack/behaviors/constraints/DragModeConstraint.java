/*
 * Forces a fixed drag mode on each component while established. The component's previous mode is
 * saved as constraint data and restored on unestablish.
 */
package com.milaren.core.frame.rack.behaviors.constraints;

import com.google.common.base.MoreObjects;
import com.milaren.core.ComponentBase;
import com.milaren.core.ComponentState;

public class DragModeConstraint extends AbstractConstraint {
	private ComponentBase.DragMode dragMode;

	public DragModeConstraint(ComponentBase.DragMode mode) {
		this.dragMode = mode;
	}
	
	@Override
	public void establish(ComponentState comp) {
		super.establish(comp);
		
		setConstraintData(comp, comp.getDragMode());
		comp.setDragMode(dragMode);
	}

	@Override
	public void unestablish(ComponentState comp) {
		// The saved mode is read before super.unestablish drops the entry.
		ComponentBase.DragMode orgMode = (ComponentBase.DragMode) getConstraintData(comp);

		super.unestablish(comp);
		
		comp.setDragMode(orgMode);
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(DragModeConstraint.class)
				.add("mode", dragMode)
				.toString();
	}
}
