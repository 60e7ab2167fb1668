/*
 * Tags a system lifecycle notification with an integer type and maps between types and readable
 * names through one array indexed by the type constant. ExtSystemEvent adds an arbitrary payload
 * to the same type. Name lookups in both directions log an error and return a fallback instead of
 * throwing.
 */
package com.milaren.core.event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemEvent {
	private static final Logger logger = LoggerFactory.getLogger(SystemEvent.class);
	
	/* Be sure to edit SYSTEM_EVENTS when adding events! */
	public static final int SYSTEM_TYPE_NOT_SET = 0;
	public static final int SYSTEM_STARTED = 1;
	public static final int SYSTEM_STOPPED = 2;
	public static final int SYSTEM_RESET = 3;
	public static final int SYSTEM_RESTARTED = 4;
	public static final int SYSTEM_RESTARTING = 5;
	public static final int SYSTEM_MODELDATA_PARSED = 6;
	public static final int SYSTEM_CONFIGURATION_LOADED = 7;
	public static final int SYSTEM_STOPPING = 8;
	public static final int SYSTEM_DIRTY_SUBSYSTEM = 9;
	public static final int SYSTEM_BGWORKER_DONE = 10;
	
	public static class ExtSystemEvent<T> extends SystemEvent {
		public final T payload;
		public ExtSystemEvent(int type, T payload) {
			super(type);
			this.payload = payload;
		}
	}

	/**
	 * Each entry's index must equal the matching constant above, so a new constant needs its text
	 * appended at that position.
	 */
	private static final String[] SYSTEM_EVENTS = {
		"type not set",
		"system started",
		"system stopped",
		"system reset", 
		"system restarted", 
		"system restarting",
		"system modeldata parsed",
		"system configuration loaded",
		"system stopping",
		"subsystem dirty",
		"system background worker done"
	};

	public static final int eventType(final String eventName) {
		// The loop stops above index 0, so the "type not set" text is never matched, and an
		// unknown name also yields 0.
		for (int i = SYSTEM_EVENTS.length-1; i > 0; i--) {
			if (SYSTEM_EVENTS[i].equals(eventName)) return i;
		}
		logger.error("eventType for - not recognized : {}",eventName);
		return 0;
	} 

	/**
	 * For example, 11 or -1 returns the fallback text, which toString then shows.
	 */
	public static final String eventType(final int type) {
		if (type < 0 || type >= SYSTEM_EVENTS.length) {
			logger.error("out of bounds : {}", type);
			return "Wrong Event Type";
		}
		return SYSTEM_EVENTS[type];
	}

	private final int type;

	public SystemEvent(int type) {
		this.type = type;
	}
	
	public int getType() {
		return type;
	}
	
	@Override
	public String toString() {
		return "SystemEvent["+eventType(type)+"]";
	}
}
