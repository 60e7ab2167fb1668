package com.milaren.core.event;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.state.StateElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StateEventGenerator is a one-stop place to manage statelisteners. It is meant to be
 * used from a class in which many StateListeners can listen to events to StateObjects
 * (for example stateVars). Therefore, StateEventGenerator can be used as a component of your
 * class - or as a super-class of your class.
 * 
 *  Adding or removing listeners while an event is being fired is refused and logged.
 *
 */
public class StateEventGenerator {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.event.StateEventGenerator");
	private boolean firing = false;
	final private List stateListeners = new ArrayList();
	
    public StateEventGenerator() {
    	// no init required.
    }
	/**
	 * adds a new StateListener to this component.
	 * 
	 * @param listener StateListener your callback.
	 */
    public void addStateListener(StateListener listener) {
    	if (firing) {
        	logger.error("Adding listeners during an 'fire-event' is not supported");
    		return;
    	}
        stateListeners.add(listener);
    }

    /**
     * Removes a StateListener from this component.
     * 
     * @param listener StateListener to be removed.
     */
    public void removeStateListener(StateListener listener) {
    	if (firing) {
        	logger.error("Removing listeners during an 'fire-event' is not supported");
    		return;
    	}
        stateListeners.remove(listener);
    }
    
	/**
	 * This method fires a state event on all the registered listeners.
	 * @param holder
	 * @param control
	 * @param type
	 * @param message
	 */
	public void fireStateEvent(BaseComponent holder, StateElement control,
			StateEvent.StateEventType type, String message) {

		if (stateListeners.size() == 0) {
			return;
		}
		StateEvent event = new StateEvent(holder, control, type, message);

		// forward filled event;
		fireStateEvent(event);
	}

    /**
     * fires the given StateEvent to all interested listeners.
     * @param event StateEvent containing the event-info!
     */
    private void fireStateEvent(StateEvent event) {
    	
        Iterator iter = stateListeners.iterator();

        firing = true;
        // Process the listeners first to last
        while (iter.hasNext()) {
            StateListener listener = (StateListener)iter.next();
            listener.stateChange(event);
        }
        firing = false;
    }

}
