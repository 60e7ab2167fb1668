package com.milaren.core;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.connection.Connection;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common base for structural objects, holding the motion lock and the count of
 * crosslocking connections. Connection lookups are not implemented here.
 *
 */
public abstract class StructObject implements BaseComponent {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.StructObject");

	/**
	 * Get a connection to a different component
	 * @param target
	 * @return
	 */
	public Connection getConnection(BaseComponent target) {
		// Returns null here, so callers get null unless a subclass overrides this.
		logger.error("NOT IMPLEMENTED on {}", this);
		return null;
	}

	/**
	 * Returns all connections attached to this component
	 * @return
	 */
	public Iterable<Connection> getConnections() {
		// Returns null rather than an empty iterable, so iterating the result directly fails.
		logger.error("NOT IMPLEMENTED on {}", this);
		return null;
	}

	
	// the number of connections which enforce the node
	private int crossLockingConnections = 0;
	// whether the motion of this object is locked
	private boolean isMotionLocked = false;
	/**
	 * The motion lock is a single flag, not a count, so one clear releases it however many times
	 * it was set.
	 */
	public final void setMotionLock() {
		isMotionLocked = true;
	}
	public final void clearMotionLock() {
		isMotionLocked = false;
	}

	public final boolean isMotionLocked() {
		return isMotionLocked;
	}

	/**
	 * Each crosslocking connection adds one, and removal subtracts one. Nothing keeps the count
	 * from going below zero.
	 */
	public final void addCrossLockingConnection() {
		crossLockingConnections++;
		logger.trace(DebugController.MARK,"LOCK INFO","addCrossLockingConnection: "+crossLockingConnections+" on "+getID());
	}

	public final void removeCrossLockingConnection() {
		crossLockingConnections--;
		logger.trace(DebugController.MARK,"LOCK INFO","removeCrossLockingConnection: "+crossLockingConnections+" on "+getID());
	}

	/**
	 * True only while the count is positive, so zero and negative counts both mean not locked.
	 */
	final boolean affectedByCrossLock(){
		if (crossLockingConnections > 0) return true;
		return false;
	}
}
