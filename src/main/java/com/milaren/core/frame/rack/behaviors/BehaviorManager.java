/*
 * Keeps the rack's behaviors grouped by the source object that added them, in three maps by kind:
 * restrictions, actions and constraints. Adding a behavior binds it to the rack controller, sets
 * up its condition for actions and constraints, files it under its source and hands it to the
 * matching handler; the public add methods then ask the controller to recheck element legality.
 * Rack events come in through update and pass through a deferred queue that feeds each one to the
 * constraint handler and then to the action handler. Removing by source takes that source's
 * entries out of all three maps and out of their handlers.
 */
package com.milaren.core.frame.rack.behaviors;

import com.milaren.core.frame.rack.RackController;
import com.milaren.core.frame.rack.RackControllerListener;
import com.milaren.core.frame.rack.RackEvent;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BehaviorManager implements RackControllerListener {

	private static final Logger logger = LoggerFactory.getLogger(BehaviorManager.class);

	private final RackController rackController;

	private final RestrictionHandler restrictionHandler;
	private final ConstraintHandler constraintHandler;
	private final ActionHandler actionHandler;

	/**
	 * Each map is keyed by source; a source with no behaviors of that kind has no entry rather
	 * than an empty set.
	 */
	private Map<Object, Set<RestrictionRackBehavior>> restrictions = new HashMap<>();
	private Map<Object, Set<ActionRackBehavior>> actions = new HashMap<>();
	private Map<Object, Set<ConstraintRackBehavior>> constraints = new HashMap<>();

	public BehaviorManager(RackController rackController) {
		this.rackController = rackController;
		this.restrictionHandler = new RestrictionHandler();
		this.constraintHandler = new ConstraintHandler(rackController);
		this.actionHandler = new ActionHandler();
	}

	/**
	 * Legality is rechecked once after the whole batch, not once per behavior; an empty collection
	 * still triggers the recheck.
	 */
	public void addBehaviors(Collection<RackBehavior> behaviors, Object source) {
		for (RackBehavior b : behaviors) {
			addBehaviorInternal(b, source);
		}
		rackController.updateElementLegality();
	}

	public void addBehavior(RackBehavior behavior, Object source) {
		addBehaviorInternal(behavior, source);
		rackController.updateElementLegality();
	}

	/**
	 * Kinds are checked in the order restriction, action, constraint, so an object matching more
	 * than one is registered only as the first; anything else is logged and dropped.
	 */
	private void addBehaviorInternal(RackBehavior behavior, Object source) {
		if (behavior instanceof RestrictionRackBehavior) {
			RestrictionRackBehavior restriction = (RestrictionRackBehavior) behavior;
			addBehavior(restriction, source);
		} else if (behavior instanceof ActionRackBehavior) {
			ActionRackBehavior action = (ActionRackBehavior) behavior;
			addBehavior(action, source);
		} else if (behavior instanceof ConstraintRackBehavior) {
			ConstraintRackBehavior constraint = (ConstraintRackBehavior) behavior;
			addBehavior(constraint, source);
		} else {
			logger.error("Unknow rack behavior behavoir {}.", behavior);
		}
	}

	private void addBehavior(RestrictionRackBehavior restriction, Object source) {
		// With a null source nothing is stored or handed to a handler; only the log entry remains,
		// and the caller's legality recheck still runs.
		if (source == null) {
			logger.error("Ignored adding behavoir {} because source was null.", restriction);
			return;
		}

		restriction.setRackController(rackController);

		addToMap(restrictions, restriction, source);

		restrictionHandler.add(restriction);
	}

	private void addBehavior(ActionRackBehavior action, Object source) {
		if (source == null) {
			logger.error("Ignored adding behavoir {} because source was null.", action);
			return;
		}

		action.setRackController(rackController);
		// The condition is set up before the action reaches the handler; removeBehaviors calls
		// cleanUp to pair with this.
		action.getCondition().setUp();

		addToMap(actions, action, source);

		actionHandler.add(action);
	}

	private void addBehavior(ConstraintRackBehavior constraint, Object source) {
		if (source == null) {
			logger.error("Ignored adding behavoir {} because source was null.", constraint);
			return;
		}

		constraint.setRackController(rackController);
		constraint.getCondition().setUp();

		addToMap(constraints, constraint, source);

		// Unlike actions, a new constraint is evaluated at once against every current rack
		// component, so it can be established before any event arrives.
		constraintHandler.addAndUpdate(constraint, rackController.getRackComponents());
	}

	/**
	 * The source is matched by map key equality; an unknown source yields empty sets, so each step
	 * below does nothing.
	 */
	public void removeBehaviors(Object source) {
		logger.debug("Removing all behaviors for source: " + source);

		// removing constraints
		{
			Set<ConstraintRackBehavior> c = removeFromMap(source, constraints);
			// Conditions are cleaned up before the handler unestablishes the constraints from
			// their components.
			c.forEach(behavior -> behavior.getCondition().cleanUp()); // clean up
																		// conditions!!
			constraintHandler.removeAll(c);
		}

		// removing actions
		{
			Set<ActionRackBehavior> a = removeFromMap(source, actions);
			a.forEach(behavior -> behavior.getCondition().cleanUp());// clean up
																		// conditions!!
			actionHandler.removeAll(a);
		}

		// removing restrictions
		{
			Set<RestrictionRackBehavior> r = removeFromMap(source, restrictions);
			restrictionHandler.removeAll(r);
		}
	}

	/**
	 * Creates the source's set on first use; because it is a HashSet, a behavior already filed
	 * under the same source is kept once. Each call writes the full manager state to the
	 * controller's debug log.
	 */
	private <T> void addToMap(Map<Object, Set<T>> map, T behavior, Object source) {
		Set<T> behaviourSet = map.get(source);
		if (behaviourSet == null) {
			behaviourSet = new HashSet<>();
			map.put(source, behaviourSet);
		}

		behaviourSet.add(behavior);

		rackController.addDebugInfoLog("ADD behaviors, source: " + source);
		rackController.addDebugInfoLog(toString());
	}

	/**
	 * Returns the removed set itself, or an immutable empty set when the source has none, so
	 * callers can iterate without a null check.
	 */
	private <T> Set<T> removeFromMap(Object source, Map<Object, Set<T>> map) {
		if (map.containsKey(source)) {
			rackController.addDebugInfoLog("REMOVE behaviors, source: " + source);
			return map.remove(source);
		}
		return Collections.emptySet();
	}

	/**
	 * GENERAL lists every other trigger, so GENERAL.isCompatible(ELEMENT_MOVED) is true, while
	 * ELEMENT_MOVED.isCompatible(GENERAL) is false because the specific triggers list nothing.
	 */
	public enum BehaviorTrigger {
		ELEMENT_INSERTED,
		ELEMENT_REINSERTED,
		ELEMENT_REMOVED,
		ELEMENT_RESIZED,
		ELEMENT_MOVED,
		AVAILABILITY_CHANGED,

		GENERAL(ELEMENT_INSERTED, ELEMENT_REINSERTED, ELEMENT_REMOVED, ELEMENT_RESIZED, ELEMENT_MOVED, AVAILABILITY_CHANGED);

		private final Collection<BehaviorTrigger> compatible;

		BehaviorTrigger(BehaviorTrigger... triggers) {
			this.compatible = Arrays.asList(triggers);
		}

		boolean isCompatible(BehaviorTrigger trigger) {
			return trigger == this || compatible.contains(trigger);
		}
	}

	/**
	 * Serializes work on items: an add made while the loop is running only enqueues, and the
	 * running loop polls it later, so work that raises new items never recurses.
	 */
	private abstract class DeferredProcessingQueue<T> {

		private Queue<T> queue;
		private boolean isUpdating;
		private boolean isBlocked;

		public DeferredProcessingQueue() {
			this.queue = new LinkedList<>();
			this.isUpdating = false;
			this.isBlocked = false;
		}

		public void add(T thing) {
			queue.add(thing);

			if (canStartProcessing()) {// if !blocked && !updating
				process();
			} else {
				logger.trace("Deferring " + thing);
			}
		}

		private void process() {
			isUpdating = true;

			while (!queue.isEmpty()) {
				T thing = queue.poll();

				logger.trace("Processing " + thing);

				doWork(thing);

				// A block stops the loop after the current item; items left in the queue wait
				// until the next add made while unblocked, since unblocking alone does not restart
				// processing.
				if (isBlocked) {//emergency brake
					break;
				}
			}

			isUpdating = false;
		}

		private boolean canStartProcessing() {
			return !isBlocked && !isUpdating;
		}

		/**
		 * Set blocked state.
		 */
		private void setBlocked(boolean block) {
			this.isBlocked = block;
		}

		abstract void doWork(T thing);
	}

	public interface IRestrictionSetChangeListener {
		/**
		 * Notifies that the set of active restrictions has changed
		 * 
		 * @param restrictions
		 *            Current set of restrictions
		 */
		public void restrictionSetChanged(Set<RestrictionRackBehavior> restrictions);
	}

	/**
	 * Every rack event handed to update passes through this queue, so events are handled one at a
	 * time in arrival order.
	 */
	private DeferredProcessingQueue<RackEvent> triggerQueue = new DeferredProcessingQueue<RackEvent>() {
		@Override
		void doWork(RackEvent e) {
			updateHandlers(e);
		};
	};

	/**
	 * While blocked, incoming events are only queued.
	 */
	public void blockBehaviors(boolean block) {
		triggerQueue.setBlocked(block);
	}

	@Override
	public void update(RackEvent e) {
		triggerQueue.add(e);
	}

	/**
	 * For each event, constraints are updated before actions.
	 */
	private void updateHandlers(RackEvent e) {
		rackController.addDebugInfoLog("UPDATING behaviors, trigger " + e);

		constraintHandler.update(e);
		actionHandler.update(e);
	}

	public void addRestrictionSetChangeListener(IRestrictionSetChangeListener listener) {
		restrictionHandler.addRestrictionSetChangeListener(listener);
	}

	public void removeRestrictionSetChangeListener(IRestrictionSetChangeListener listener) {
		restrictionHandler.removeRestrictionSetChangeListener(listener);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append(System.lineSeparator());
		sb.append("BehaviorManager [");
		sb.append(System.lineSeparator());
		sb.append(System.lineSeparator());
		sb.append("RESTRICTIONS: " + restrictions);
		sb.append(System.lineSeparator());
		sb.append(System.lineSeparator());
		sb.append("ACTIONS: " + actions);
		sb.append(System.lineSeparator());
		sb.append(System.lineSeparator());
		sb.append("CONSTRAINTS: " + constraints);
		sb.append(System.lineSeparator());
		sb.append("]");
		sb.append(System.lineSeparator());

		return sb.toString();
	}
}
