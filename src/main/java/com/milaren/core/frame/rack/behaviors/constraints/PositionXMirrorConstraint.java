/*
 * Mirror constraint whose target on each component is that component's X position variable,
 * obtained from the rack controller.
 */
package com.milaren.core.frame.rack.behaviors.constraints;

import com.milaren.core.ComponentState;
import com.milaren.core.state.StateVar;

public class PositionXMirrorConstraint extends AbstractRackMirrorConstraint {

	public PositionXMirrorConstraint(StateVar source) {
		super(source);
	}

	@Override
	public StateVar getTargetStateVar(ComponentState comp) {
		return getRackController().getPosXVar(comp);
	}
}
