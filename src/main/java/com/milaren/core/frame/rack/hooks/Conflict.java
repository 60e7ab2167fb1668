package com.milaren.core.frame.rack.hooks;

/**
 * 
 * Classification of the conflicts that can occur when the behaviours are
 * updated, or when an element is inserted / moved / mutated.
 * 
 */
public enum Conflict {

	/**
	 * Conflict does not exist.
	 */
	NO_CONFLICT,

	/**
	 * A slot of the range is occupied by another role.
	 */
	SLOT_OCCUPIED,

	/**
	 * A slot declared as insertion slot is occupied by another role.
	 */
	SLOT_INSERTION_OCCUPIED,

	/**
	 * The range violates the restrictions.
	 */
	SLOT_RESTRICTION,

	/**
	 * A slot of the range is not available.
	 */
	SLOT_UNAVAILABLE,

	/**
	 * The slot doesn't exist: the range found is smaller than the requested
	 * size.
	 */
	SLOT_NOT_EXISTING,

	/**
	 * The geometric width of the range is not valid for the component.
	 */
	GEOMETRIC_SIZE,

	/**
	 * Conflict not identified.
	 */
	GENERIC_CONFLICT

}
