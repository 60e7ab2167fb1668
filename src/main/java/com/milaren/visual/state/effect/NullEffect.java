/*
 * A handle-less effect that ignores every change and reports success; VisualEffect shares one
 * instance as NULLEFFECT.
 */
package com.milaren.visual.state.effect;

import com.milaren.core.api.StateValue;
import com.milaren.visual.VisualHandle;

public class NullEffect extends VisualEffect {

	protected NullEffect() {
		super(new VisualHandle[] {});
	}

	@Override
	
	public boolean processChange(StateValue value) { return true; }

	
}
