package com.milaren.core.proto;

/**
 * ComponentType parses these from text by upper-casing the name, e.g. 'linkowner' gives LINKOWNER.
 */
public enum ComponentClassType {
	STANDARD,	///< a normal component
	SUB,		///< a subcomponent
	LINK,		///< linkdefinition
	PARTOF,		///< partof-rel
	LINKOWNER,	///< for components that can be owner of a linkcomponent
	FREE		///< any dynamic component can be obtained
}
