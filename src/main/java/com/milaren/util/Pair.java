package com.milaren.util;

/**
 * An immutable pair of two values, read through the public fields.
 * Subclassed for typed pairs (e.g. PlugPair).
 *
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public class Pair<A, B> {

	public final A first;
	public final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public B second() {
		return second;
	}
}
