/*
 * Lets any change to chosen state variables on tracked components fire a GENERAL rack event into
 * the behavior manager. Components and variable IDs are registered separately, and adding either
 * one attaches a listener for each pairing with the other; removing either one detaches them.
 * Blacklisted IDs are ignored on both add and remove. Listeners are kept per StateVar, so the same
 * variable never gets a second listener from this dispatcher.
 */
package com.milaren.core.frame.rack;

import com.milaren.core.ComponentState;
import com.milaren.core.api.StateControl;
import com.milaren.core.frame.rack.behaviors.BehaviorManager;
import com.milaren.core.state.StateListener;
import com.milaren.core.state.StateVar;
import com.milaren.util.Selectable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class VariableChangeEventDispatcher {

	private RackController rackController;
	private Set<ComponentState> components;
	/**
	 * A list, not a set: each addVariable appends the ID, and each removeVariable drops one copy.
	 * An ID added twice and removed once is still listened to.
	 */
	private Collection<String> variableIDs;
	private Collection<String> variableIDsBlackList;
	/**
	 * Holds the listener attached to each variable, so it can be detached later and so a duplicate
	 * is not attached.
	 */
	private final Map<StateControl, StateListener> stateListeners;

	VariableChangeEventDispatcher(RackController rackController) {
		this.components = new HashSet<ComponentState>();
		this.variableIDs = new ArrayList<String>();
		this.variableIDsBlackList = new ArrayList<String>();
		this.stateListeners = new HashMap<>();
		this.rackController = rackController;
	}

	VariableChangeEventDispatcher(RackController rackController, Collection<String> variableIdsBlackList) {
		this(rackController);
		this.variableIDsBlackList.addAll(variableIdsBlackList);
	}

	public void addVariable(String variableID) {

		if (this.variableIDsBlackList.contains(variableID)) {
			return;
		}

		if (!this.variableIDs.contains(variableID)) {
			// Listeners are attached only when the ID first appears; repeat adds just raise its
			// count in variableIDs.
			addListener(variableID, this.components.toArray(new ComponentState[this.components.size()]));
		}

		this.variableIDs.add(variableID);
	}

	public void removeVariable(String variableID) {

		if (this.variableIDsBlackList.contains(variableID)) {
			return;
		}

		this.variableIDs.remove(variableID);

		// Listeners are detached only once the last copy of the ID has been removed.
		if (!this.variableIDs.contains(variableID)) {
			removeListener(variableID, this.components.toArray(new ComponentState[this.components.size()]));
		}
	}

	void addComponent(ComponentState component) {
		this.components.add(component);
		this.variableIDs.forEach(variable -> addListener(variable, component));
	}

	void removeComponent(ComponentState component) {
		this.components.remove(component);
		// Detaches this component's listener for every watched ID, using the same lookup that
		// attached it.
		this.variableIDs.forEach(variable -> removeListener(variable, component));
	}

	private void removeListener(String variableID, ComponentState... cmps) {
		Arrays.asList(cmps).forEach(cmp -> {
			StateVar var = getStateVar(variableID, cmp);
			if (var != null && this.stateListeners.containsKey(var)) {
				var.removeListener(this.stateListeners.get(var));
				this.stateListeners.remove(var);
			}
		});
	}

	private void addListener(String variableID, ComponentState... cmps) {
		Arrays.asList(cmps).forEach(cmp -> {
			StateVar var = getStateVar(variableID, cmp);
			if (var != null && !this.stateListeners.containsKey(var)) {
				StateListener listener = new StateVarListener(cmp);
				var.addListener(listener);
				this.stateListeners.put(var, listener);
			}
		});
	}

	private StateVar getStateVar(String variableID, ComponentState cmp) {
		// Returns null for a null component, one that is being deleted, or one without this
		// variable; both callers then skip that component.
		if (cmp != null && 
				!cmp.isDeleting() &&
				cmp.getStateVector().existVar(variableID)) {
			return cmp.getStateVector().getVar(variableID);
		}
		return null;
	}

	private class StateVarListener implements StateListener {

		private ComponentState component;

		public StateVarListener(ComponentState component) {
			this.component = component;
		}

		@Override
		public boolean stateValueChanged(Selectable source) {
			// The event names the component whose variable changed, together with the rack owner,
			// and uses the GENERAL trigger whichever variable it was.
			RackEvent event = new RackEvent(BehaviorManager.BehaviorTrigger.GENERAL, component, VariableChangeEventDispatcher.this.rackController.getOwner());
			VariableChangeEventDispatcher.this.rackController.getBehaviorManager().update(event);
			return true;
		}

		@Override
		public String getID() {
			return this.toString();
		}

	}

}
