/*
 * Returns its arguments as an Object array, for building arrays inline.
 */
package com.milaren.util;

public class VarargHelper {
	
	public static Object[] va(Object... args) {
		return args;
	}
}
