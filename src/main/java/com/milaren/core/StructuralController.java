/*
 * Selects and drives structural behaviour for one component: delete runs preDelete, isolate on the
 * component's structural state, then postDelete, with the two hooks empty here for subclasses. get
 * chooses a link, link-owner or base controller for a component.
 */
package com.milaren.core;

public class StructuralController {

	protected final StructuralComponent struct;
	private ComponentState owner;

	/**
	 * The owner must be a ComponentState, or the cast fails.
	 */
	public StructuralController(ComponentBase owner) {
		this.struct = owner.getStruct();
		this.owner = (ComponentState)owner;
	}

	final protected ComponentState getOwner() {
		return owner;
	}

	/**
	 * Deletes a component by isolating it from all its connections.
	 */
	public final void delete() {
		this.preDelete();
		struct.isolate();
		this.postDelete();
	}

	protected void preDelete() {

	}

	protected void postDelete() {

	}

	public final static StructuralController get(ComponentBase context) {
		// Link classes are checked first, so a link class that is also a line owner gets the link
		// controller; the ComponentState cast is reached only for other contexts.
		if (context.isLinkClass()) {
			return new LinkStructuralController(context);
		} else if (((ComponentState)context).isLineOwner()) {
			return new LinkOwnerStructuralController(context);
		} else {
			return new StructuralController(context);
		}
	}

}
