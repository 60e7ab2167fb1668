package com.milaren.core.frame.rack.behaviors;

import com.milaren.core.frame.rack.RackController;

/**
 * Base class of the rack behaviors parsed by <code>RackBehaviorsParser</code>.
 * Rack behaviors hold a reference to a {@link RackController}.
 * 
 * @see RackBehaviorsParser
 *
 */
public abstract class RackBehavior {

	/**
	 * Rack behaviors needs a reference towards a <code>RackController</code> in
	 * order to work. This method gives this reference to the behavior.
	 * 
	 * @param rackController
	 */
	abstract void setRackController(RackController rackController);
}
