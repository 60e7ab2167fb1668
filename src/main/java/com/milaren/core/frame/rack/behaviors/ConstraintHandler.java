/*
 * Tracks which constraint behaviors are currently established on which components, in a map keyed
 * by component and behavior pair. For each component it re-tests every behavior's condition,
 * unestablishing pairs whose condition turned false and establishing those that turned true, so a
 * constraint's establish and unestablish calls stay paired per component. A removal event first
 * unestablishes every pair for the removed components and then re-tests all rack components.
 * Failures in a condition or a constraint are logged and do not stop the other behaviors.
 */
package com.milaren.core.frame.rack.behaviors;

import com.milaren.core.ComponentState;
import com.milaren.core.frame.rack.RackController;
import com.milaren.core.frame.rack.RackEvent;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConstraintHandler {

	private static final Logger logger = LoggerFactory.getLogger(ConstraintHandler.class);

	private final List<ConstraintRackBehavior> behaviors;
	/**
	 * Holds only true values; a pair counts as established exactly when its key is present.
	 */
	private final Map<MyCompoundKey, Boolean> establishedBehaviors;
	private final RackController rackController;

	public ConstraintHandler(RackController rackController) {
		this.behaviors = new ArrayList<>();
		this.establishedBehaviors = new HashMap<>();
		this.rackController = rackController;
	}

	/**
	 * Add behavior.
	 */
	void add(ConstraintRackBehavior c) {
		behaviors.add(c);
	}

	/**
	 * Add behavior and update
	 */
	void addAndUpdate(ConstraintRackBehavior c, Collection<ComponentState> components) {
		add(c);
		update(components);
	}

	/**
	 * Removes behavior and unestablishes it from all components;
	 */
	void remove(ConstraintRackBehavior c) {
		behaviors.remove(c);

		// The components are gathered into a separate list first, because unestablish removes keys
		// from the map being scanned.
		for (ComponentState comp : getComponents(c)) {
			unestablish(comp, c);
		}
	}

	/**
	 * Removes all behaviors from this handler and unestablishes them from all components
	 */
	void removeAll(Collection<ConstraintRackBehavior> constraints) {
		constraints.forEach(b -> remove(b));
	}

	/**
	 * Update
	 */
	void update(RackEvent e) {
		// Removed components are unestablished by key lookup rather than by condition, then every
		// component the controller still reports is re-tested, not just those in the event.
		if (e.getTrigger() == BehaviorManager.BehaviorTrigger.ELEMENT_REMOVED) {

			unestablish(e.getComponents());

			update(rackController.getRackComponents());

		} else {

			update(e.getComponents());

		}
	}

	void update(Collection<ComponentState> components) {
		for (ComponentState c : components) {
			update(c);
		}
	}

	/**
	 * Decisions are collected first, so no constraint is established or removed while conditions
	 * are still being tested; all unestablishing then runs before any establishing.
	 */
	private void update(ComponentState comp) {
		Collection<ConstraintRackBehavior> toBeUnestablished = new HashSet<>();
		Collection<ConstraintRackBehavior> toBeEstablished = new HashSet<>();

		for (ConstraintRackBehavior behavior : behaviors) {
			boolean condition;

			try {
				condition = behavior.getCondition().test(comp);
			} catch (Exception e) {
				logger.error("Failed evaluating condition: " + behavior.getCondition() + ". Ignoring behavior.");
				e.printStackTrace();
				continue;
			}

			// Established and still true is left alone; established and now false is
			// unestablished; not established and true is established; not established and false
			// stays as it is.
			if (isEstablished(comp, behavior)) {

				if (condition) {
					continue;
				}

				toBeUnestablished.add(behavior);
			} else {

				if (condition) {
					toBeEstablished.add(behavior);
				}
			}
		}

		for (ConstraintRackBehavior c : toBeUnestablished) {
			System.out.println(
					"UNestablishing " + c.getConstraint() + " due to condition " + c.getCondition() + " on component '" + comp + "'");
			unestablish(comp, c);
		}

		for (ConstraintRackBehavior c : toBeEstablished) {
			System.out.println(
					"Establishing " + c.getConstraint() + " due to condition " + c.getCondition() + " on component '" + comp + "'");
			establish(comp, c);
		}
	}

	private boolean isEstablished(ComponentState component, ConstraintRackBehavior behavior) {
		MyCompoundKey key = MyCompoundKey.of(component, behavior);

		Boolean isEstablished = establishedBehaviors.get(key);

		return (isEstablished == null) ? false : isEstablished;
	}

	private void unestablish(ComponentState component, ConstraintRackBehavior behavior) {
		MyCompoundKey key = MyCompoundKey.of(component, behavior);

		unestablish(key);
	}

	private void unestablish(MyCompoundKey key) {
		// Removing the key first makes a second unestablish for the same pair a logged no-op, so
		// the constraint's unestablish runs once per recorded establish.
		if (establishedBehaviors.remove(key) == null) {
			logger.error(DebugController.DEV, "Tried unestablishing non established constraint.");
			return;
		}

		ComponentState comp = key.getComponent();
		ConstraintRackBehavior behavior = key.getBehavior();

		try {
			behavior.getConstraint().unestablish(comp);
		} catch (Exception e) {
			logger.error("Failed unestablishing constraint: " + behavior.getConstraint());
			e.printStackTrace();
		}
	}

	private void establish(ComponentState component, ConstraintRackBehavior behavior) {
		MyCompoundKey key = MyCompoundKey.of(component, behavior);

		// The pair is recorded before establish runs, so even if establish throws it counts as
		// established and a later false condition will still call unestablish.
		establishedBehaviors.put(key, true);

		try {
			behavior.getConstraint().establish(component);
		} catch (Exception e) {
			logger.error("Failed establishing constraint: " + behavior.getConstraint());
			e.printStackTrace();
		}
	}

	private void unestablish(Collection<ComponentState> components) {
		Collection<MyCompoundKey> keys = findBehaviorKeys(components);

		for (MyCompoundKey k : keys) {
			System.out.println("UNestablishing " + k.getBehavior().getConstraint() + " on component '" + k.getComponent() + "' due to removal");
			unestablish(k);
		}
	}

	/**
	 * Copies matching keys out before the caller unestablishes them, since removing entries while
	 * iterating the key set would throw ConcurrentModificationException.
	 */
	private Collection<MyCompoundKey> findBehaviorKeys(Collection<ComponentState> components) {
		Collection<MyCompoundKey> keys = new ArrayList<>();

		for (MyCompoundKey k : establishedBehaviors.keySet()) {
			if (components.contains(k.getComponent())) {
				keys.add(k);
			}
		}

		return keys;
	}

	private Collection<ComponentState> getComponents(ConstraintRackBehavior constraint) {
		Collection<ComponentState> comps = new ArrayList<>();

		for (MyCompoundKey k : establishedBehaviors.keySet()) {

			if (constraint.equals(k.getBehavior())) {
				comps.add(k.getComponent());

			}
		}

		return comps;
	}

	/**
	 * The hash is the sum of the element hashes and is cached after first use; equals compares
	 * element by element and treats any null element as unequal.
	 */
	private static class MyCompoundKey {
		private static final int INDEX_COMPONENT = 0;
		private static final int INDEX_BEHAVIOR = 1;

		public final Object[] objs;
		private Integer hashCode;

		public MyCompoundKey(Object... objs) {
			this.objs = objs;
		}

		ComponentState getComponent() {
			return (ComponentState) objs[INDEX_COMPONENT];
		}

		ConstraintRackBehavior getBehavior() {
			return (ConstraintRackBehavior) objs[INDEX_BEHAVIOR];
		}

		static MyCompoundKey of(ComponentState comp, ConstraintRackBehavior behavior) {
			return new MyCompoundKey(comp, behavior);
		}

		@Override
		public int hashCode() {
			if (hashCode == null) {

				this.hashCode = 0;

				for (Object o : objs) {
					if (o != null) {
						this.hashCode += o.hashCode();
					}
				}
			}

			return hashCode;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}

			if (!(obj instanceof MyCompoundKey)) {
				return false;
			}

			MyCompoundKey other = (MyCompoundKey) obj;

			if (objs.length != other.objs.length) {
				return false;
			}

			for (int i = 0; i < objs.length; i++) {
				if (objs[i] == null) {
					return false;
				}

				if (!objs[i].equals(other.objs[i])) {
					return false;
				}
			}

			return true;
		}
	}
}
