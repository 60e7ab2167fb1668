package com.milaren.core.frame.rack.hooks.resolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolver class that accepts the change that has been asked, without any
 * action.
 */
public class AcceptResolver implements Resolver {

	private static final Logger logger = LoggerFactory.getLogger(AcceptResolver.class);

	@Override
	public boolean execute() {
		logger.info("no action for this resolver.");
		return true;
	}

	@Override
	public String toString() {
		return "AcceptResolver []";
	}

	/**
	 * Accepting leaves nothing to undo, so the process always continues after this resolver.
	 */
	@Override
	public boolean allowContinueProcess() {
		return true;
	}

}
