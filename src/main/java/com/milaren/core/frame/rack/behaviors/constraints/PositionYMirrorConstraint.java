/*
 * Mirror constraint whose target on each component is that component's Y position variable,
 * obtained from the rack controller.
 */
package com.milaren.core.frame.rack.behaviors.constraints;

import com.milaren.core.ComponentState;
import com.milaren.core.state.StateVar;

public class PositionYMirrorConstraint extends AbstractRackMirrorConstraint {

	public PositionYMirrorConstraint(StateVar source) {
		super(source);
	}

	@Override
	public StateVar getTargetStateVar(ComponentState comp) {
		return getRackController().getPosYVar(comp);
	}
}
