/*
 * Serializes a state holder tagged by a string id into a "group" tag. The tag carries the id as a
 * parameter, then the state subtag, then the optional additionaldata subtag, built by the shared
 * SLStateHolder helpers.
 */
package com.milaren.core.saveload;

import com.milaren.reader.Tag;

import java.util.Collection;

final class SLGroup extends SLStateHolder {
	private static final String TAG_GROUP = "group";
	private static final String PARAM_ID = "id";

	private final String id;

	public SLGroup(String objectid, Collection<SLRuleSystem> slRuleSystems,
							 Collection<SLVar> slVars) {
		super(slRuleSystems, slVars);
		this.id = objectid;
	}

	public SLGroup(Tag t, Collection<SLRuleSystem> slRuleSystems,
					   Collection<SLVar> slVars) {
		// Only the id is read from the tag; the rule systems and vars come in as separate
		// arguments.
		this(t.getParameter(PARAM_ID), slRuleSystems, slVars);
	}

	public String getID() {
		return this.id;
	}

	@Override
	public Tag toTag() {
		Tag tag = Tag.createTag(TAG_GROUP);
		tag.setParameter(PARAM_ID, this.id);
		tag.addSubTag(createStateTag());
		addRuleSystemsTo(tag);
		return tag;
	}
}
