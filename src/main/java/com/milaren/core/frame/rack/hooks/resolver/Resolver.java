package com.milaren.core.frame.rack.hooks.resolver;

/**
 * Resolver interface provides support for resolving various corner cases.
 * 
 * Examples are
 *
 * 1. On rack resize there are nodes which are placed out of given resize Rack
 * bounds. We are supposed to move such element into the rack. This is done by
 * NextLegalPositionResolverResizeRack, which implements this interface.
 *
 * 2. Mutate Rack Element may cause collision with other elements on Rack. In
 * this case we try to perform strategy in order to find possible new location
 * to fit element.
 */
public interface Resolver {
	/**
	 * Execute resolver's strategy to resolve incoming case.
	 * 
	 * @return true whenever resolving succeeded, false otherwise.
	 */
	boolean execute();

	/**
	 * Each Resolver has capability to consider, whether if there is a need to
	 * continue processing other resolvers or not. This behavior is based on
	 * executed strategy, or even by success of other resolvers.
	 * 
	 * By default whole process of resolving strategies is stopped and does not
	 * continue with its proceeding. In order to continue process of resolving
	 * other strategies, resolver has to override this method.
	 * 
	 * @return True, if other resolvers should be proceeded:<br>
	 *         - We have to create next resolver, which will perform another
	 *         action on top of this resolver.<br>
	 *         - There are separated cases of some elements (e.g. movable
	 *         elements from IP), which causes collision and we have to notify
	 *         user about situation. Those elements are not added into Rack, so
	 *         there is no need to continue in <i>execute</i> method. False
	 *         otherwise.
	 */
	default boolean allowContinueProcess() {
		// Stopping is the default. Every resolver in this package except ResetResolver overrides
		// this to return true.
		return false;
	}
}
