/*
 * Single-method factory: build returns a T.
 */
package com.milaren.util;

public interface Builder<T> {
	public T build();
}
