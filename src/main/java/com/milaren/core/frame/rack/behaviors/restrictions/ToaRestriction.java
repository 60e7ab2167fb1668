/*
 * Filters component types against a list of type-of-actor strings, with matching done by
 * ComponentType.isTypeOfActor. In ALLOW mode a component is kept when it matches at least one
 * string; in DISALLOW mode it is kept only when it matches none. The input collection itself is
 * pruned with retainAll and returned, so callers get back the same, modified collection.
 */
package com.milaren.core.frame.rack.behaviors.restrictions;

import com.milaren.core.frame.rack.RackController;
import com.milaren.core.proto.ComponentType;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ToaRestriction implements IRestriction {

	public enum MODE {
		ALLOW, DISALLOW
	}

	private Collection<String> toas;
	/**
	 * Stays ALLOW unless a MODE-taking constructor or setMode changes it.
	 */
	private MODE mode = MODE.ALLOW;

	public ToaRestriction(MODE mode, String... allowedComps) {
		this(allowedComps);
		this.mode = mode;
	}

	public ToaRestriction(String... allowedComps) {
		// Arrays.asList yields a fixed-size list view backed by the varargs array.
		toas = Arrays.asList(allowedComps);
	}

	public ToaRestriction(MODE mode, Collection<String> allowedComps) {
		this(allowedComps);
		this.mode = mode;
	}

	public ToaRestriction(Collection<String> allowedComps) {
		// The given collection is stored as is, so later changes to it change what this filter
		// matches.
		toas = allowedComps;
	}

	@Override
	public void setRackController(RackController ctr) {

	}

	@Override
	public Collection<ComponentType> filter(Collection<ComponentType> components) {
		// Any mode other than DISALLOW, null included, takes the allow path.
		if (MODE.DISALLOW.equals(mode))
			return filterDisallowMode(components);
		else
			return filterAllowMode(components);
	}

	public Collection<ComponentType> filterAllowMode(
			Collection<ComponentType> components) {
		Set<ComponentType> componentsToRetain = new HashSet<>();

		for (ComponentType cmp : components)
			for (String toa : toas)
				if (matchTOA(cmp, toa)) {
					componentsToRetain.add(cmp);

					break;
				}

		// With an empty toas list nothing is added to componentsToRetain, so allow mode clears the
		// whole collection, while disallow mode keeps every component.
		components.retainAll(componentsToRetain);
		return components;
	}

	public Collection<ComponentType> filterDisallowMode(
			Collection<ComponentType> components) {
		Set<ComponentType> componentsToRetain = new HashSet<>();

		for (ComponentType cmp : components) {

			boolean disallowed = false;

			for (String toa : toas)
				if (matchTOA(cmp, toa)) {
					disallowed = true;

					break;
				}

			if (!disallowed)
				componentsToRetain.add(cmp);
		}

		components.retainAll(componentsToRetain);
		return components;
	}

	private boolean matchTOA(ComponentType cmp, String toa) {
		return cmp.isTypeOfActor(toa);
	}

	public MODE getMode() {
		return mode;
	}

	public void setMode(MODE mode) {
		this.mode = mode;
	}

	@Override
	public String toString() {
		return "ToaRestriction [toas=" + toas + ", mode=" + mode + "]";
	}

}
