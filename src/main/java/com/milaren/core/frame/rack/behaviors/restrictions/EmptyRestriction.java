/*
 * Implements IRestriction as a no-op: filter logs that no restriction applies and returns the same
 * collection unchanged, and setRackController ignores the controller it is given.
 */
package com.milaren.core.frame.rack.behaviors.restrictions;

import com.milaren.core.frame.rack.RackController;
import com.milaren.core.proto.ComponentType;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Null Object pattern.
 */
public class EmptyRestriction implements IRestriction {

	/**
	 * The logger name is a fixed prefix plus the simple class name, not the package path.
	 */
	private final static Logger logger = LoggerFactory
			.getLogger("com.milaren.rackcompleter."
					+ EmptyRestriction.class.getSimpleName());

	@Override
	public void setRackController(RackController ctr) {

	}

	@Override
	public Collection<ComponentType> filter(Collection<ComponentType> components) {
		logger.info("no restrictions. Null Object pattern");
		return components;
	}

	@Override
	public String toString() {
		return "EmptyRestriction [no restrictions. Null Object pattern]";
	}

}
