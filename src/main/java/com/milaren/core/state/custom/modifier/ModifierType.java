package com.milaren.core.state.custom.modifier;

import java.util.HashMap;
import java.util.Map;

public enum ModifierType {
	MODIFIERTYPE_DICTIONARY("dictionary"),
	MODIFIERTYPE_MULTIPLIER("multiplier"),
	MODIFIERTYPE_STRING_PATTERN("pattern"),
	MODIFIERTYPE_UNIT_STRING("unit"),
	MODIFIERTYPE_DYNAMIC_UNIT("dynamic");
	
	private final String name;
	
	private ModifierType(String name){
		this.name = name;
	}
	public String toString(){
		return this.name;
	}
	
    private static final Map<String, ModifierType> stringToEnum = new HashMap<String, ModifierType>();
    static { // Initialize map from string name to enum constant
        for (ModifierType modifier : values())
            stringToEnum.put(modifier.toString(), modifier);
    }

    // Returns ModifierType for string, or null if string is unknown
    public static ModifierType fromString(String name) {
        return stringToEnum.get(name);
    }
	
}
