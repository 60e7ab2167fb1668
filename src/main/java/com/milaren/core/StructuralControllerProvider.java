/*
 * Chooses the structural controller for a component the same way as StructuralController.get: link
 * classes first, then line owners, then the base controller.
 */
package com.milaren.core;

public class StructuralControllerProvider {
	public StructuralController get(ComponentBase context) {

		if(context.isLinkClass()) {
			return new LinkStructuralController(context);
		} else if(isLinkOwner(context)) {
			return new LinkOwnerStructuralController(context);
		}
		return new StructuralController(context);
	}

	private boolean isLinkOwner(ComponentBase context) {
		ComponentState c = (ComponentState) context;
		if(c.isLineOwner()) {
			return true;
		}
		return false;
	}
}
