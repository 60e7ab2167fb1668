/*
 * Declares the single setter through which an object receives a RackController.
 */
package com.milaren.core.frame.rack.behaviors;

import com.milaren.core.frame.rack.RackController;

public interface RackDependant {

	void setRackController(RackController rackController);

}
