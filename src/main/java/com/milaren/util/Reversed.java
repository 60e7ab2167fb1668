package com.milaren.util;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A reversed view of a list, for use in a for-each loop. The list itself is not changed.
 */
public class Reversed<T> implements Iterable<T> {
	private final List<T> list;

	private Reversed(List<T> list) {
		this.list = list;
	}

	public static <T> Iterable<T> reversed(List<T> list) {
		return new Reversed<T>(list);
	}

	@Override
	public Iterator<T> iterator() {
		final ListIterator<T> it = list.listIterator(list.size());
		return new Iterator<T>() {
			@Override
			public boolean hasNext() {
				return it.hasPrevious();
			}

			@Override
			public T next() {
				return it.previous();
			}
		};
	}
}
