/*
 * Contract for component conditions: test one component, with setUp and cleanUp hooks and a flag
 * telling whether the test works without a rack.
 */
package com.milaren.core.frame.rack.behaviors.conditions;

import com.milaren.core.ComponentState;
import com.milaren.core.frame.rack.behaviors.RackDependant;

public interface ICondition extends RackDependant {

	boolean test(ComponentState comp);

	void setUp();

	void cleanUp();

	boolean supportsDisconnectedEvaluation();

}
