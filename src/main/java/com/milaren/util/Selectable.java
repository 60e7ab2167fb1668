/*
 * Items with an id, name and description; BYID_COMPARATOR orders them by the natural string order
 * of their ids.
 */
package com.milaren.util;

import java.util.Comparator;

public interface Selectable {
	public static Comparator<? super Selectable> BYID_COMPARATOR= new Comparator<Selectable>() {
		public int compare(Selectable s1, Selectable s2) {
			return s1.getID().compareTo(s2.getID());
		}
	};
	
	String getID();
	String getName();
	String getDescription();
}
