/*
 * Extracts the ids of Selectable items. toStringCollection puts them into a HashSet, so duplicate
 * ids collapse and order is lost. toStringList keeps both order and duplicates.
 */
package com.milaren.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public final class SelectableUtils {

	public static final Collection<String> toStringCollection(Collection<? extends Selectable> collection){
		Collection<String> result = new HashSet<String>(collection.size());
		for (Selectable item:collection) {
			result.add(item.getID());
		}
		return result;
	}
	
	public static final List<String> toStringList(Collection<? extends Selectable> list){
		List<String> result = new ArrayList<String>(list.size());
		for (Selectable item:list) {
			result.add(item.getID());
		}
		return result;
	}
	
}
