package com.milaren.core.event;

import com.milaren.core.ComponentGroup;
import com.milaren.core.ComponentState;
import com.milaren.core.api.BaseComponent;
import com.milaren.util.CollectionInitializer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * StructureEventGenerator is a one-stop place to combine various Listeners and fire 
 * StructureEvents and ConnectionEvents. All structural changes in the system are reported here -
 * therefore, any observer (implemented using StructureListener) can observe events in the system. 
 * 
 *  The events are fired using a single-threaded executor service, so listeners are
 *  called asynchronously, in the order in which the events were fired.
 *
 */
public class StructureEventGenerator {
	/**
	 * Starts as the immutable empty list, and cleanup() restores it. add() on that list throws
	 * UnsupportedOperationException, so addStructureListener replaces it before adding.
	 */
	private List<StructureListener> listeners = Collections.emptyList();
	/**
	 * A single worker thread runs listener calls one at a time in firing order, after the fire
	 * method has returned.
	 */
	private final ExecutorService exec = Executors.newSingleThreadExecutor();
	
    public StructureEventGenerator() {
    	// no init required.
    }
	/**
	 * adds a new StructureListener - not thread-safe - for now, the
	 * structurelisteners are normally set in the construction phase.
	 * 
	 * @param listener StructureListener your callback.
	 */
    public final void addStructureListener(StructureListener listener) {
    	listeners = CollectionInitializer.newIfEmpty(listeners);
        listeners.add(listener);
    }

    /**
     * Removes a StructureListener from this component.
     * 
     * @param listener StructureListener to be removed.
     */
    public void removeStructureListener(StructureListener listener) {
        // Also works on the empty list: remove there just returns false.
        listeners.remove(listener);
    }
    
    /** fires the 'addedComponent(StructureEvent e)' event on every registered
     *   StructureListener.
     * 
     * @param com1
     */
    public void fireAddedComponent(ComponentState com1) {
    	// No event object is built when nobody listens; every fire method below follows the same
    	// pattern.
    	if (listeners.isEmpty()) return;
        StructureEvent event = new StructureEvent(com1);
        // Each listener gets its own task, so a slow listener delays all later tasks. A task that
        // throws ends only itself, and the executor replaces the worker thread.
        for (final StructureListener listener: listeners) {
        	Runnable runner = new Runnable() {
				public void run() {listener.addedComponent(event);}
        	};
        	exec.execute(runner);
        }
    }

    /** fires the 'removedComponent(StructureEvent e)' event on every registered
     *   StructureListener.
     * 
     * @param com1
     */
    public void fireRemovedComponent(ComponentState com1) {
    	if (listeners.isEmpty()) return;
        StructureEvent event = new StructureEvent(com1);
        for (final StructureListener listener: listeners) {
        	Runnable runner = new Runnable() {
				public void run() {listener.removedComponent(event);}
        	};
        	exec.execute(runner);
        }
    }

    /** fires the 'addedComponentToGroup(StructureEvent e)' event on every registered
     *   StructureListener.
     * 
     * @param group
     * @param com1
     */
    public void fireAddedComponentToGroup(ComponentGroup group, ComponentState com1) {
    	if (listeners.isEmpty()) return;
        StructureEvent event = new StructureEvent(group, com1);
        for (final StructureListener listener: listeners) {
        	Runnable runner = new Runnable() {
				public void run() {listener.addedComponentToGroup(event);}
        	};
        	exec.execute(runner);
        }
    }

    /** fires the 'removedComponentFromGroup(StructureEvent e)' event on every registered
     *   StructureListener.
     * 
     * @param group
     * @param com1
     */
    public void fireRemovedComponentFromGroup(ComponentGroup group, ComponentState com1) {
    	if (listeners.isEmpty()) return;
        StructureEvent event = new StructureEvent(group, com1);
        for (final StructureListener listener: listeners) {
        	Runnable runner = new Runnable() {
				public void run() {listener.removedComponentFromGroup(event);}
        	};
        	exec.execute(runner);
        }
    }

    /** fires the 'removedAllComponentsFromGroup(StructureEvent e)' event on every registered
     *   StructureListener.
     * 
     * @param group
     */
    public void fireRemovedAllComponentsFromGroup(ComponentGroup group) {
    	if (listeners.isEmpty()) return;
        StructureEvent event = new StructureEvent(group);
        for (final StructureListener listener: listeners) {
        	Runnable runner = new Runnable() {
				public void run() {listener.removedAllComponentsFromGroup(event);}
        	};
        	exec.execute(runner);
        }
    }

    /** fires the 'addedConnection(ConnectionEvent e)' event on every registered
     *   StructureListener.
     * 
     * @param comA ComponentState
     * @param comB ComponentState
     */
    public void fireAddedConnection(final ComponentState comA, final ComponentState comB) {
    	if (listeners.isEmpty()) return;
        // One event instance is shared by all listener tasks.
        final ConnectionEvent event = new ConnectionEvent(comA, comB);
        for (final StructureListener listener: listeners) {
        	Runnable runner = new Runnable() {
				public void run() {listener.addedConnection(event);}
        	};
        	exec.execute(runner);
        }
    }

    /** fires the 'removedConnection(ConnectionEvent e)' event on every registered
     *   StructureListener.
     * 
     * @param comA compo1;
     * @param comB compo2;
     */
    public void fireRemovedConnection(final BaseComponent comA, final BaseComponent comB) {
    	if (listeners.isEmpty()) return;
        final ConnectionEvent event = new ConnectionEvent(comA, comB);
        for (final StructureListener listener: listeners) {
        	Runnable runner = new Runnable() {
				public void run() {listener.removedConnection(event);}
        	};
        	exec.execute(runner);
        }
    }

	public void cleanup() {
		// Drops the listeners, but tasks already queued on the executor still run.
		listeners = Collections.emptyList();
	}
}
