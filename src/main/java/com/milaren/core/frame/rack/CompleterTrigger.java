/*
 * Runs a frame completer on a rack component once when started, and again whenever any of the
 * listed state variables changes. start() checks its preconditions, runs the completer right away,
 * then attaches one StateListener per dependency id. Each listener funnels into variableChanged,
 * which calls trigger. The isStarted flag keeps repeated start() calls from attaching listeners
 * more than once per instance.
 */
package com.milaren.core.frame.rack;

import com.milaren.core.ComponentState;
import com.milaren.core.api.StateControl;
import com.milaren.core.complete.Complete;
import com.milaren.core.frame.FrameComplete;
import com.milaren.core.state.StateListener;
import com.milaren.util.Selectable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches a list of variables on a rack component
 * and re-runs a given completer when the value of
 * the variables has changed.
 *
 */
class CompleterTrigger {
	
	private static final Logger logger = LoggerFactory.getLogger(CompleterTrigger.class);
	
	private final ComponentState owner;
	
	private final FrameComplete completer;
	
	private final List<String> dependencies;
	
	private final Map<StateControl, StateListener> listeners = new HashMap<StateControl, StateListener>();
	
	public CompleterTrigger(ComponentState owner, FrameComplete completer,
			List<String> dependencies) {
		this.owner = owner;
		this.completer = completer;
		this.dependencies = dependencies;
	}
	
	/**
	 * Set only after both guards in start() pass, so a call refused while the component is loading
	 * can be repeated later and succeed.
	 */
	private boolean isStarted = false;
	
	public void start() {
		if(dependencies == null) {
			logger.error(
				"Prevented starting completer trigger "
				+"because no trigger variables was specified.");
			
			return;
		}
		
		if(owner.isLoading()) {
			logger.warn(
				"Prevented starting completer trigger "
				+"because rack component was in the process of being loaded.");
			
			return;
		}
		
		if(!isStarted) {
			isStarted = true;

			// Running the completer before attaching listeners means the changes it makes during
			// this first run happen before any listener exists.
			trigger();
			setupListeners();
		}
	}
	
	private void setupListeners() {
		for(String varid : dependencies) {
			listenOnVar(varid);
		}
	}
	
	private void variableChanged(String varid) {
		logger.debug(
			"Variable has changed '{}'. "
			+"Triggering completer '"+completer.toString()+"' on {}",
			varid, owner);
		
		trigger();
	}
	
	/**
	 * The cast to Complete is needed for the log ID, so the completer must also be a Complete or a
	 * ClassCastException is thrown.
	 */
	private void trigger() {
		logger.debug("Triggering completer '"+((Complete)completer).getID()+"' on {}", 
				owner);
		
		completer.doComplete(owner);
	}
	
	private void listenOnVar(final String varid) {
		// A missing variable is logged and skipped; the remaining dependencies still get their
		// listeners.
		if(!owner.getStateVector().isAvailable(varid)) {
			logger.error("Variable '{}' was not found on '{}'", varid, owner);
			
			return;
		}
		
		StateControl var = owner.getStateVector().getControl(varid);
		
		StateListener listener = new StateListener() {
			
			@Override
			public boolean stateValueChanged(Selectable source) {
				variableChanged(varid);
				return true;
			}

			@Override
			public String getID() {
				return "VariableCompleterTriggerListener";
			}
			
		};
		
		var.addStateListener(listener);
		
		// Records which listener was added to which control.
		listeners.put(var, listener);
	}
	
}
