package com.milaren.util.debug;

import java.util.Iterator;
import java.util.StringJoiner;

/**
 * Small helpers to render objects for log output.
 */
public final class DebugUtils {

	private DebugUtils() {
	}

	/**
	 * @return the remaining elements of the iterator as "[a, b, c]"
	 */
	public static String print(Iterator<?> it) {
		StringJoiner result = new StringJoiner(", ", "[", "]");
		while (it.hasNext()) {
			result.add(String.valueOf(it.next()));
		}
		return result.toString();
	}
}
