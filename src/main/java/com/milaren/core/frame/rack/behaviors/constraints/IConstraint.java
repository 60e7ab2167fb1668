/*
 * Applies an effect to one component and removes it again; implementations also receive the rack
 * controller.
 */
package com.milaren.core.frame.rack.behaviors.constraints;

import com.milaren.core.ComponentState;
import com.milaren.core.frame.rack.behaviors.RackDependant;

public interface IConstraint extends RackDependant {
	void establish(ComponentState comp);
	void unestablish(ComponentState comp);
}
