/*
 * Mirror constraint whose target on each component is the geometric size variable along the X
 * axis, taken from the controller's size helper.
 */
package com.milaren.core.frame.rack.behaviors.constraints;

import com.milaren.core.ComponentState;
import com.milaren.core.frame.rack.Axis;
import com.milaren.core.state.StateVar;

public class WidthMirrorConstraint extends AbstractRackMirrorConstraint {

	public WidthMirrorConstraint(StateVar source) {
		super(source);
	}

	@Override
	public StateVar getTargetStateVar(ComponentState comp) {
		return getRackController().getSizeHelper().getGeometricSizeVar(comp, Axis.X);
	}

}
