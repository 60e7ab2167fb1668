/*
 * Keeps the current set of restriction behaviors along with a set of listeners. After every add or
 * remove, each listener receives a read-only view of that set. The view wraps the live set, so a
 * listener that keeps it sees later changes. Listeners are called even when nothing changed, e.g.
 * when a duplicate is added.
 */
package com.milaren.core.frame.rack.behaviors;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Implement restriction behaviors handling for the
 * <code>BehaviorManager</code>.
 * 
 * @see BehaviorManager
 *
 */
class RestrictionHandler {

	// restriction part
	private Set<RestrictionRackBehavior> restrictions = new HashSet<>();
	/**
	 * Because this is a HashSet, registering the same listener twice still gives a single call per
	 * change.
	 */
	private Collection<BehaviorManager.IRestrictionSetChangeListener> restrictionListeners = new HashSet<>();

	void add(RestrictionRackBehavior restriction) {
		restrictions.add(restriction);
		notifyRestrictionListeners();
	}

	void remove(RestrictionRackBehavior restriction) {
		restrictions.remove(restriction);
		notifyRestrictionListeners();
	}

	private void notifyRestrictionListeners() {
		Set<RestrictionRackBehavior> unmodifiable = Collections.unmodifiableSet(restrictions);

		for (BehaviorManager.IRestrictionSetChangeListener listener : restrictionListeners) {
			listener.restrictionSetChanged(unmodifiable);
		}
	}

	public void addRestrictionSetChangeListener(BehaviorManager.IRestrictionSetChangeListener listener) {
		restrictionListeners.add(listener);
	}

	public void removeRestrictionSetChangeListener(BehaviorManager.IRestrictionSetChangeListener listener) {
		restrictionListeners.remove(listener);
	}

	/**
	 * Listeners are notified once per element, so removing three behaviors triggers three calls.
	 */
	public void removeAll(Set<RestrictionRackBehavior> r) {
		for (RestrictionRackBehavior rb : r) {
			remove(rb);
		}
	}

}
