/*
 * Accepts a component when it is of any of the given actor types; it needs no rack, so it supports
 * disconnected evaluation.
 */
package com.milaren.core.frame.rack.behaviors.conditions;

import com.google.common.base.MoreObjects;
import com.milaren.core.ComponentState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class ToaCondition extends AbstractCondition {

	private Collection<String> targetToas;

	public ToaCondition(String... toas) {
		// The types are copied into a new list, so later changes to the passed array do not affect
		// it.
		targetToas = new ArrayList<>(Arrays.asList(toas));
	}

	@Override
	public boolean test(ComponentState comp) {
		// A null component or an empty type list gives false.
		for (String toa : targetToas) {
			if ((comp != null) && comp.isTypeOfActor(toa)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return always true
	 */
	@Override
	public boolean supportsDisconnectedEvaluation() {
		return true;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("toas", targetToas).toString();
	}

}
