/*
 * Holds, per state control, the list of values it may take, and answers lookups by value ID across
 * all controls. Finders fill a fresh instance with put, or return the single shared empty instance
 * when there is nothing to offer.
 */
package com.milaren.core.state.legal;

import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateValue;
import com.milaren.core.state.value.StateValueFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LegalMap {

	private final Map<StateControl, List<StateValue>> map;
	
	public LegalMap() {
		map = new HashMap<StateControl, List<StateValue>>();
	}
	
	/**
	 * Used only to build the shared EMPTY instance around an immutable map.
	 */
	private LegalMap(Map emptymap) {
		map = emptymap;
	}
	
	/**
	 * Controls are visited in HashMap order, so when several controls allow the same value ID,
	 * which one is returned is not tied to the order they were put in.
	 */
	public StateControl findFirstControl(String value) {
		for (StateControl each : map.keySet()) {
			List<StateValue> values = map.get(each);
			if (containsId(values, value)) return each;
		}
		return null;
	}
	
	private boolean containsId(Collection<StateValue> list, String id) {
		for (StateValue value : list) {
			if (value.getID().equals(id)) return true;
		}
		return false;
	}
	
	public boolean isLegal(String value) {
		for (List<StateValue> legals : map.values()) {
			for (StateValue typeId : legals) {
				if (typeId.getID().equals(value)) return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Backed by Collections.emptyMap, so a put or putS on the map returned by emptyMap() throws
	 * UnsupportedOperationException; callers must create their own LegalMap to add entries.
	 */
	private static final LegalMap EMPTY = new LegalMap(Collections.emptyMap());
	
	public static LegalMap emptyMap() {
		return EMPTY;
	}
	
	public List<StateValue> put(StateControl ctr, List<StateValue> values) {
		//TODO raise assertion if this is an empty map!
		if (this == EMPTY) {
		}
		return map.put(ctr, values);
	}

	public List<StateValue> putS(StateControl ctr, List<String> values) {
		if (this == EMPTY) {
		}
		List<StateValue> list = new ArrayList<StateValue>(values.size());
		for (String value : values) {
			list.add(StateValueFactory.string(value));
		}
		return map.put(ctr, list);
	}
	
	
	/**
	 * Merges all controls' values, dropping StateValue.NONE and keeping only the first value seen
	 * for each ID; e.g. controls allowing {a, b} and {b, c} give a, b, c, in the map's iteration
	 * order.
	 */
	public List<StateValue> getLegalValueSet() {
		List<StateValue> svs = new ArrayList<StateValue>();
		Set<String> added = new HashSet<String>();
		for (Map.Entry<StateControl, List<StateValue>> e : this.map.entrySet()) {
			for (StateValue sv : e.getValue()) {
				if (!sv.equals(StateValue.NONE) && !added.contains(sv.getID())) {
					added.add(sv.getID());
					svs.add(sv);
				}
			}
		}
		return svs;
	}
}
