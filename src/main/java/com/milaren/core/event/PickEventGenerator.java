package com.milaren.core.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PickEventGenerator {
	
	/**
	 * Copy-on-write, so listeners may be added or removed while an event is being fired; the
	 * running loop keeps its snapshot.
	 */
	private final List<PickEventListener> pickListeners = new CopyOnWriteArrayList<>();
	
	public PickEventGenerator() {
		// do nothing
	}
	public void addListener(PickEventListener listener) {
		pickListeners.add(listener);
	}
	public void removeListener(PickEventListener listener) {
		pickListeners.remove(listener);
	}
	/* fires the event on every registered PickEventListener, in the calling thread.
 	*/
	public void fireEvent(PickEvent event) {
		for (PickEventListener each : pickListeners) {
			each.pickevent(event);
		}
	}
}
