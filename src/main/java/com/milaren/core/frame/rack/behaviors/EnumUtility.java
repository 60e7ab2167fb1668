/*
 * Tests whether a string names a constant of the given enum by trying Enum.valueOf and catching
 * IllegalArgumentException; on failure it logs and returns false. Matching is exact and
 * case-sensitive, which is why callers upper-case the value first.
 */
package com.milaren.core.frame.rack.behaviors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class for enum
 * 
 * @see RackBehaviorsParser
 *
 */
public class EnumUtility {

	private EnumUtility() {

	}

	private static final Logger logger = LoggerFactory.getLogger(EnumUtility.class);

	public static <T extends Enum<T>> boolean checkEnumValue(Class<T> enumClass, String enumValue) {

		try {
			Enum.valueOf(enumClass, enumValue);
		} catch (IllegalArgumentException exc) {
			logger.error("Invalid value for enum {}: {}", enumClass.getSimpleName(), enumValue);
			return false;
		}

		return true;
	}

}
