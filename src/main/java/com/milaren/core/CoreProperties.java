/*
 * Holds the folder name used for the core module's build info.
 */
package com.milaren.core;

public class CoreProperties{
	
	public static final String BUILD_INFO_FOLDER = "core";
	
}
