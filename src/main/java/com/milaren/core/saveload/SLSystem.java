/*
 * Writes its vars and rule systems under a "system" tag: the state subtag first, then
 * additionaldata only when rule systems exist.
 */
package com.milaren.core.saveload;

import com.milaren.reader.Tag;

import java.util.Collection;

class SLSystem extends SLStateHolder {
	private static final String TAG_SYSTEM = "system";

	public SLSystem(Collection<SLRuleSystem> slRuleSystems, Collection<SLVar> slVars) {
		super(slRuleSystems, slVars);
	}

	@Override
	public Tag toTag() {
		Tag tag = Tag.createTag(TAG_SYSTEM);
		tag.addSubTag(createStateTag());
		addRuleSystemsTo(tag);
		return tag;
	}
}
