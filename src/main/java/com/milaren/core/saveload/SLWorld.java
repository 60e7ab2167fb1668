/*
 * Builds a "world" tag holding the state subtag of vars, followed by an additionaldata subtag only
 * if any rule systems are present.
 */
package com.milaren.core.saveload;

import com.milaren.reader.Tag;

import java.util.Collection;

class SLWorld extends SLStateHolder {
	private static final String TAG_WORLD = "world";

	public SLWorld(Collection<SLRuleSystem> slRuleSystems, Collection<SLVar> slVars) {
		super(slRuleSystems, slVars);
	}

	@Override
	public Tag toTag() {
		Tag tag = Tag.createTag(TAG_WORLD);
		tag.addSubTag(createStateTag());
		addRuleSystemsTo(tag);
		return tag;
	}
}
