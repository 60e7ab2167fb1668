package com.milaren.core.frame.rack.hooks;

import com.milaren.core.frame.rack.Rack;
import com.milaren.core.frame.rack.RackController;
import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.hooks.resolver.Resolver;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * The ConflictManager class detects the conflict at a hook point and runs
 * the resolvers (including the Compound Resolver) retrieved for it.
 * 
 * The ConflictManager is the only class which should be needed from the
 * {@link RackController} to control the conflicts behavior.
 * 
 */
public class ConflictManager {

	private static final Logger logger = LoggerFactory
			.getLogger(ConflictManager.class);

	private ConflictManager() {

	}

	public static boolean solve(HookContext data,
			Collection<RackElement> elements) {
		RackElement[] elementsArray = elements
				.toArray(new RackElement[elements.size()]);
		return solve(data, elementsArray);
	}

	/**
	 * Call all the resolvers to solve the possible danglings.
	 *
	 * The conflict is detected on the first element; a resolver is then
	 * retrieved and executed for each element.
	 * 
	 * @param data
	 *            the hook context where the conflict is verified
	 * @param elements
	 *            the elements to resolve
	 * @return whether the hook process should continue, as decided for the
	 *         last element
	 */
	public static boolean solve(HookContext data, RackElement... elements) {
		RackController rc = data.getRackController();

		Rack rack = data.getRack();
		// Logged before detection so the rack state before and after resolution can be compared.
		rack.logState("Before ConflictManager: " + rack);

		logger.warn("HookPoint: {}. Try to detect conflict for element: {}.",
				data.getHookPoint(), elements);

		// Detection uses only the first element. An empty array throws
		// ArrayIndexOutOfBoundsException here.
		Conflict conflict = ConflictDetector.detectConflict(data, rc,
				elements[0]);

		logger.warn("conflict detected: {}", conflict);

		// Overwritten on every iteration, so only the last element's outcome is returned.
		boolean allowContinueProcess = false;

		for (RackElement elm : elements) {
			// Each element gets its own resolver, built from the single conflict detected above.
			Resolver resolver = ConflictResolver.retrieveResolver(conflict,
					data, elm);

			logger.warn("execute resolver: {}", resolver);

			resolver.execute();
			allowContinueProcess = allowContinueProcess(data, resolver);
		}

		rack.logState("After ConflictManager: " + rack);
		return allowContinueProcess;
	}

	/**
	 * 
	 * For SET_AVAILABLE_SLOTS and UPDATE_GEOMETRIC_VARIABLES the process always
	 * continues; otherwise the resolver decides.
	 * 
	 * @param data
	 * @param resolver
	 * @return
	 */
	private static boolean allowContinueProcess(HookContext data,
			Resolver resolver) {
		// These hook points continue whatever the resolver reports.
		switch (data.getHookPoint()) {
		case SET_AVAILABLE_SLOTS:
		case UPDATE_GEOMETRIC_VARIABLES:
			return true;
		default:
			return resolver.allowContinueProcess();
		}

	}
}
