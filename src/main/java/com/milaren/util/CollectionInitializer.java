package com.milaren.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both methods throw NullPointerException on null input. A non-empty argument is returned itself,
 * not a copy.
 */
public class CollectionInitializer {

	/**
	 * Returns a new list if the given one is empty, otherwise the given one.
	 */
	public static <T> List<T> newIfEmpty(List<T> collection) {
		return collection.isEmpty() ? new ArrayList<T>() : collection;
	}
	
	/**
	 * Returns a new map if the given one is empty, otherwise the given one.
	 */
	public static <S,T> Map<S,T> newIfEmpty(Map<S,T> collection) {
		return collection.isEmpty() ? new HashMap<S,T>() : collection;
	}
	
}
