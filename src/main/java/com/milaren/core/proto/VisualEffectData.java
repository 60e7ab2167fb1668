/*
 * A state entry that describes a visual effect by its type and a constraint flag. The type is
 * parsed from text through the nested enum. Unrecognised text becomes UNKNOWN and is logged.
 */
package com.milaren.core.proto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisualEffectData extends StateData {

	private static final Logger logger = LoggerFactory.getLogger (VisualEffectData.class);

	public static enum EffectType {
		UNKNOWN,
		FEATURE,
		SWITCH,
		SCALE,
		TRANSLATION,
		ROTATION,
		TEXT,
		TEXTURE,
		FIELD,
		NODE;

		/**
		 * Upper-cases and uses valueOf, so "rotation" gives ROTATION; "spin" logs an error and
		 * gives UNKNOWN, and null throws NullPointerException.
		 */
		static EffectType parse(String value) {
			try {
				return valueOf(value.toUpperCase());
			} catch (IllegalArgumentException e) {
				logger.error("Unknown effecttype: {}", value);
				return UNKNOWN;
			}
		}
	};

	private EffectType effectType = EffectType.UNKNOWN;

	public EffectType getEffectType() {
		return effectType;
	}

	/**
	 * An unknown type is logged here as well, so a bad value produces two error lines, the second
	 * naming this entry.
	 */
	public void setEffectType(String type) {
		effectType = EffectType.parse(type);
		if (effectType == EffectType.UNKNOWN) logger.error("setEffectType - unknown effecttype '" + type + "' on : " + this);
	}

	private boolean isConstraint = false;

	public void setConstraint(boolean constraint) {
		isConstraint = constraint;
	}

	public boolean isConstraint() {
		return isConstraint;
	}

}
