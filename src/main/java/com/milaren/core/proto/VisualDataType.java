package com.milaren.core.proto;

/**
 * NONE is the default visual type and the value markError sets.
 */
public enum VisualDataType {
	DIRECT,
	PREDEFINED,        // <visual visualid="chair_drawing" ...>
	FILE,
	NONE,                // Visual is presently not known
	ASSEMBLY, ;
}
