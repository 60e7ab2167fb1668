package com.milaren.core.event;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SystemEventGenerator {

	/**
	 * addIfAbsent keeps one entry per listener, so registering a listener twice still gives one
	 * delivery per event. Copy-on-write lets listeners be removed while firing.
	 */
	private final CopyOnWriteArrayList<SystemListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * A single worker thread delivers events one at a time in firing order, asynchronously to the
	 * caller.
	 */
	private final ExecutorService exec= Executors.newSingleThreadExecutor();

	/** Constructor for an SystemEventGenerator.
	 * 
	 */
	public SystemEventGenerator() {
		// no init
	}

	/** Adds a listener to this client.
	 * 
	 * @param listener SystemListener 
	 */
	public void addListener(final SystemListener listener) {
		listeners.addIfAbsent(listener);
	}

	/** Removes a listener from this client.
	 * 
	 * @param listener SystemListener
	 */
	public void removeListener(final SystemListener listener) {
		listeners.remove(listener);
	}

	/** fires the SystemStarted event to all systemlisteners.
	 * 
	 */
	public void fireSystemStarted() {
		fireEvent(SystemEvent.SYSTEM_STARTED);
	}
	/** fires the SystemStopped event to all systemlisteners.
	 * 
	 */
	public void fireSystemStopped() {
		fireEvent(SystemEvent.SYSTEM_STOPPED);
	}


	/** fires the SystemStopping event to all systemlisteners.
	 *         This event is fired BEFORE the system is actually stopped.
	 */
	public void fireSystemStopping() {
		// Delivery is queued, so a listener may run after the caller has already gone on to stop
		// the system.
		fireEvent(SystemEvent.SYSTEM_STOPPING);
	}

	/** fires the SystemReset event to all systemlisteners.
	 * 
	 */
	public void fireSystemReset() {
		fireEvent(SystemEvent.SYSTEM_RESET);
	}

	/** fires the SystemRestarted event to all systemlisteners.
	 * 
	 */
	public void fireSystemRestarted() {
		fireEvent(SystemEvent.SYSTEM_RESTARTED);
	}

	/** fires the ModelDataParsed event to all systemlisteners.
	 *  
	 */
	public void fireModelDataParsed() {
		fireEvent(SystemEvent.SYSTEM_MODELDATA_PARSED);
	}
	
	/** fires the SystemRestarting event to all systemlisteners.
	 * 
	 */
	public void fireSystemRestarting() {
		fireEvent(SystemEvent.SYSTEM_RESTARTING);
	}

	/** fires the SubSystemDirty event to all systemlisteners.
	 * 
	 */
	public void fireSystemDirtySubsystem() {
		fireEvent(SystemEvent.SYSTEM_DIRTY_SUBSYSTEM);
	}

	/** fires a system event to all registered systemlisteners.
	 * 
	 * @param event
	 */
	public void fireEvent(final SystemEvent event) {
		// Iterates over a snapshot; each listener gets a separate task on the shared thread.
		for (final SystemListener listener: listeners) {
			fireOnExecutor(event, listener);
		}
	}

	/** Create a simple SystemEvent for a given type, then forward it
	 * to registered SystemListeners.
	 * 
	 * @param type see SystemEvent for available types.
	 */
	public void fireEvent(int type) {
		// The type is passed through unchecked; see SystemEvent for the valid range 0 to 10.
		SystemEvent event = new SystemEvent(type);
		fireEvent(event);
	}

	private void fireOnExecutor(final SystemEvent event, final SystemListener listener) {
		Runnable runner = new Runnable() {
			@Override public void run() {
				listener.eventFired(event);
			}
		};
		exec.execute(runner);
	}

	/** Remove all registered SystemListeners. Events will not be fired after this call, until
	 * a new SystemListener is registered.
	 * 
	 */
	public void cleanUp() {
		// Events already queued on the executor are still delivered.
		listeners.clear();
	}
}
