/*
 * Pairs a numeric severity, used for ordering comparisons, with a display name that toString
 * returns.
 */
package com.milaren.core.messagesystem;

/**
 * Represents a MsgLevel. Use to easily print messages
 */
public class MsgLevel {
	private final String name;
	private final int level;

	public MsgLevel(int level, String name) {
		this.level = level;
		this.name = name;
	}
	
	public boolean greaterOrEqual(MsgLevel level2) {
		return level >= level2.level;
	}

	public boolean equal(MsgLevel level2) {
		// Compares the numbers only and ignores the names.
		return level == level2.level;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
