package com.milaren.core.frame.rack.hooks;

/**
 * 
 * The points of the RackController where conflicts are detected and resolved.
 * 
 * The function is to categorize in order to solve in the right way the
 * associated conflict.
 * 
 */
public enum HookPoint {
	/**	
	 * 
	 * move(). resolved:
	 * <br> 1-next legal position resolver
	 * <br> 2-Accept resolver if the slot is occupied, Reset resolver otherwise.
	 */
	MOVE,

	/**	
	 * 
	 * mutate(). resolved with the Reset resolver.
	 */
	MUTATE,

	/**
	 * Used into addRackElement(). resolved:
	 * <br> 1-closest legal position resolver
	 * <br> 2-FitSpace insert resolver
	 * <br> 3-Accept resolver if the slot is occupied, forced Delete resolver
	 * otherwise.
	 */
	ADD_RACK_ELEMENT,

	/**	
	 * 
	 * Used in availability behaviors. resolved with:
	 * <br> 1-ShrinkResolver
	 * <br> 2-Accept resolver
	 * <br> 3-next legal position resolver
	 * <br> 4-forced Delete resolver
	 */
	SET_AVAILABLE_SLOTS,

	/**	
	 * 
	 * Used in geometric computation. resolved:
	 * <br> 1- Delete resolver
	 * <br> 2- Accept resolver
	 */
	UPDATE_GEOMETRIC_VARIABLES

}
