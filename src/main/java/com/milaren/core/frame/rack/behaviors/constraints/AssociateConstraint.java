/*
 * Associates the rack element of each component it is established on with the rack element of a
 * fixed source component, and dissociates them on unestablish. Both elements are looked up through
 * the rack controller on every call.
 */
package com.milaren.core.frame.rack.behaviors.constraints;

import com.google.common.base.MoreObjects;
import com.milaren.core.ComponentState;
import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.behaviors.ComponentDependant;

class AssociateConstraint extends AbstractConstraint implements
		ComponentDependant {
	private final ComponentState source;

	public AssociateConstraint(ComponentState source) {
		super();
		this.source = source;
	}

	@Override
	public void establish(ComponentState comp) {
		super.establish(comp);

		System.out.println("Associating: this(" + comp + ") with source(" + source + ")");
		RackElement s = getRackController().getRackElement(source);
		RackElement t = getRackController().getRackElement(comp);

		s.associate(t);
	}

	@Override
	public void unestablish(ComponentState comp) {
		super.unestablish(comp);

		System.out.println("Dissociating: this(" + comp + ") with source(" + source + ")");
		
		// Dissociation is skipped when either component is being deleted, so no rack element
		// lookup or dissociate call happens for such components.
		if (!comp.isDeleting() && !source.isDeleting()) {
			RackElement s = getRackController().getRackElement(source);
			RackElement t = getRackController().getRackElement(comp);

			s.dissociate(t);
		}
	}

	@Override
	public String toString() {
		// Use hashcode as a quick identifier for the object
		String objectId = Integer.toHexString(this.hashCode());

		return MoreObjects.toStringHelper(AssociateConstraint.class).add(
				"source", source).toString()
				+ "@" + objectId;
	}
}
