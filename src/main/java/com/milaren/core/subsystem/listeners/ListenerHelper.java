/*
 * Applies one listener add or remove to every variable of a collection, in the collection's
 * iteration order.
 */
package com.milaren.core.subsystem.listeners;

import com.milaren.core.state.StateListener;
import com.milaren.core.state.StateVar;

import java.util.Collection;

/**
 * Adds or removes one listener on a collection of variables.
 */
public final class ListenerHelper {

	private ListenerHelper() {
	}

	public static void registerListener(StateListener listener, Collection<? extends StateVar> vars) {
		vars.forEach(var -> var.addListener(listener));
	}

	/**
	 * Undoes registerListener when it is given the same listener and collection.
	 */
	public static void removeListener(StateListener listener, Collection<? extends StateVar> vars) {
		vars.forEach(var -> var.removeListener(listener));
	}
}
