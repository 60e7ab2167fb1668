/*
 * Immutable holder for resource pool settings (default variable, operation, multiplier and total
 * add), set once in the constructor and only read through getters; adds nothing else to StateData.
 */
package com.milaren.core.proto;

public class ResourcePoolData extends StateData {
	private final String defaultVar;
	private final String operation;
	private final float multiplier;
	private final float totalAdd;

	public ResourcePoolData(String defaultVar, String operation, float multiplier, float totalAdd) {
		super();
		this.defaultVar = defaultVar;
		this.operation = operation;
		this.multiplier = multiplier;
		this.totalAdd = totalAdd;
	}

	public String getDefaultVar() {
		return defaultVar;
	}

	public String getOperation() {
		return operation;
	}

	public float getMultiplier() {
		return multiplier;
	}

	public float getTotalAdd() {
		return totalAdd;
	}
}
