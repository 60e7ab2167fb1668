/*
 * Binds TOAMatcherGen to String keys, built empty or from a given table.
 */
package com.milaren.core;

import java.util.Map;

public class TOAMatcher extends TOAMatcherGen<String> {

	public TOAMatcher() {
	}

	public TOAMatcher(Map<String, String> table) {
		super(table);
	}
}
