package com.milaren.core.frame.rack.hooks;

import com.milaren.core.frame.rack.Rack;
import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.hooks.resolver.AcceptResolver;
import com.milaren.core.frame.rack.hooks.resolver.ClosestLegalPositionResolver;
import com.milaren.core.frame.rack.hooks.resolver.CompoundResolver;
import com.milaren.core.frame.rack.hooks.resolver.DeleteResolver;
import com.milaren.core.frame.rack.hooks.resolver.FitSpaceInsert;
import com.milaren.core.frame.rack.hooks.resolver.NextLegalPositionResolverMove;
import com.milaren.core.frame.rack.hooks.resolver.NextLegalPositionResolverResizeRack;
import com.milaren.core.frame.rack.hooks.resolver.ResetResolver;
import com.milaren.core.frame.rack.hooks.resolver.Resolver;
import com.milaren.core.frame.rack.hooks.resolver.ShrinkResolver;

/**
 * 
 * This is the class calling the specific ConflictResolver model in order to
 * resolve each danglings and restore internal constraint consistency after the
 * RackController call is made.
 * 
 * @see ConflictDetector
 * @see Conflict
 * 
 */
public class ConflictResolver {

	private ConflictResolver() {
	}

	/**
	 * Return the model resolver.
	 * 
	 * @param conflict
	 *            differentiation according to a state conflict. Can have
	 *            different meaning depending on the HookPoint.
	 * @param data
	 *            the hook context, differentiation according to its hook
	 *            point.
	 * @param element
	 *            the element to resolve
	 * @return the resolver model.
	 */
	public static Resolver retrieveResolver(Conflict conflict,
			HookContext data, RackElement element) {

		// This check comes first, so an element with associations is always reset, whatever the
		// hook point or conflict.
		if (element.hasAssociations()) {
			return new ResetResolver(data);
		}

		switch (data.getHookPoint()) {
		case MOVE:
			return retrieveMoveResolver(conflict, data, element);
		case MUTATE:
			return retrieveMutateResolver(data);
		case ADD_RACK_ELEMENT:
			return retrieveAddElementResolver(conflict, data, element);

		case SET_AVAILABLE_SLOTS:
			return retrieveSetAvailableSlotResolver(data, element);
		case UPDATE_GEOMETRIC_VARIABLES:
			return retrieveUpdateGeometricSizeResolver(data, element);
		default:
			throw new UnsupportedOperationException("Hook point not handled.");
		}

	}

	/**
	 * MUTATE ignores the conflict, so every resize outcome ends in a reset.
	 */
	private static Resolver retrieveMutateResolver(HookContext data) {
		return new ResetResolver(data);
	}

	private static Resolver retrieveMoveResolver(Conflict conflict,
			HookContext data, RackElement element) {

		// Resolvers are added in the order listed for this hook point in HookPoint.
		CompoundResolver resolver = createCompoundResolver(data);

		Resolver findLegalPositionResolver = new NextLegalPositionResolverMove(
				data, element);

		resolver.addResolver(findLegalPositionResolver);

		// Only SLOT_OCCUPIED adds an AcceptResolver. Any other conflict, including
		// GENERIC_CONFLICT, adds a ResetResolver.
		if (conflict.equals(Conflict.SLOT_OCCUPIED)) {
			Resolver acceptResover = new AcceptResolver();
			resolver.addResolver(acceptResover);
		} else {
			Resolver resetResolver = new ResetResolver(data);
			resolver.addResolver(resetResolver);
		}

		return resolver;
	}

	private static Resolver retrieveUpdateGeometricSizeResolver(
			HookContext data, RackElement element) {

		// The conflict is not consulted, because the detector always returns GEOMETRIC_SIZE for
		// this hook point.
		CompoundResolver resolver = createCompoundResolver(data);

		Resolver deleteResolver = new DeleteResolver(data, element);

		resolver.addResolver(deleteResolver);

		Resolver acceptResolver = new AcceptResolver();
		resolver.addResolver(acceptResolver);

		return resolver;
	}

	private static Resolver retrieveSetAvailableSlotResolver(HookContext data,
			RackElement element) {

		// The conflict is not consulted, because the detector always returns SLOT_UNAVAILABLE for
		// this hook point.
		CompoundResolver resolver = createCompoundResolver(data);

		// shrink if needed -----------------------------------------
		Resolver shrinkResolver = new ShrinkResolver(data, element);
		resolver.addResolver(shrinkResolver);

		// choose how to handle the occupied slot ----------------
		if (element.isAnchorConstrained())
			resolver.addResolver(new AcceptResolver());
		else
			resolver.addResolver(new AcceptResolver());

		// move if occupied and solvable ---------------------------------
		Resolver findLegalPositionResolver = new NextLegalPositionResolverResizeRack(
				data, element);
		resolver.addResolver(findLegalPositionResolver);

		// delete if still occupied -------------------------------------------
		Resolver forceDeleteResolver = new DeleteResolver(data, element, true);
		// The true flag makes this the forced Delete resolver listed last for SET_AVAILABLE_SLOTS
		// in HookPoint.
		resolver.addResolver(forceDeleteResolver);

		return resolver;

	}

	private static Resolver retrieveAddElementResolver(Conflict conflict,
			HookContext data, RackElement element) {

		CompoundResolver resolver = createCompoundResolver(data);

		Resolver closestLegalPositionResolver = new ClosestLegalPositionResolver(
				data, element);
		resolver.addResolver(closestLegalPositionResolver);

		Resolver fitSpaceInsert = new FitSpaceInsert(data, element);
		resolver.addResolver(fitSpaceInsert);

		// Same split as for MOVE: SLOT_OCCUPIED ends with an AcceptResolver, and anything else
		// ends with a forced DeleteResolver.
		if (Conflict.SLOT_OCCUPIED.equals(conflict))
			resolver.addResolver(new AcceptResolver());
		else {
			Resolver forceDeleteResolver = new DeleteResolver(data, element,
					true); // don't move, but still occupied/not fitting
			resolver.addResolver(forceDeleteResolver);
		}

		return resolver;
	}

	/**
	 * Each call builds a new CompoundResolver on the context's rack, so elements never share one.
	 */
	private static CompoundResolver createCompoundResolver(HookContext data) {
		Rack rack = data.getRack();
		return new CompoundResolver(rack);
	}

}
