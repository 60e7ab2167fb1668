/*
 * Holds the vars and rule systems shared by saveable objects and builds two subtags from them:
 * "state", with one subtag per var, and "additionaldata", with one subtag per rule system.
 * Subclasses call createStateTag, then addRuleSystemsTo, from their own toTag.
 */
package com.milaren.core.saveload;

import com.milaren.reader.Tag;

import java.util.Collection;

/**
 * A saveable object with a list of state vars and rule systems
 */
public abstract class SLStateHolder implements SLData {
	protected static final String TAG_STATE = "state";

	private static final String TAG_ADDITIONALDATA = "additionaldata";

	private final Collection<SLVar> slVars;

	private final Collection<SLRuleSystem> slRulesystems;

	public SLStateHolder(Collection<SLRuleSystem> slRuleSystems, Collection<SLVar> slVars) {
		this.slRulesystems = slRuleSystems;
		this.slVars = slVars;
	}

	protected void addRuleSystemsTo(Tag tag) {
		// With no rule systems the additionaldata tag is left out entirely, whereas createStateTag
		// always returns a state tag, even an empty one.
		if (slRulesystems.isEmpty()) {
			return;
		}
		final Tag addDataTag = Tag.createTag(TAG_ADDITIONALDATA);
		for (SLRuleSystem each : slRulesystems) {
			addDataTag.addSubTag(each.toTag());
		}
		tag.addSubTag(addDataTag);
	}

	public Collection<SLVar> getSLStateVars() {
		return slVars;
	}

	public Collection<SLRuleSystem> getSLRuleSystems() {
		return slRulesystems;
	}

	public Tag createStateTag() {
		final Tag result = Tag.createTag(TAG_STATE);
		for (SLVar each : slVars) {
			result.addSubTag(each.toTag());
		}
		return result;
	}
}
