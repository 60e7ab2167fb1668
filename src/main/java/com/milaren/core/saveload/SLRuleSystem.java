/*
 * Wraps a rulesystem tag together with its id. The tag is either built by a SaveLoadAble and
 * stamped with the id and type calculation, or cloned from a loaded tag. toTag hands back that
 * stored tag itself.
 */
package com.milaren.core.saveload;

import com.milaren.reader.Tag;

public class SLRuleSystem implements SLData {

	private static final String TAG_RULESYSTEM = "rulesystem";
	private static final String PARAM_TYPE = "type";
	private static final String PARAM_ID = "id";
	private static final String TYPE_CALCULATION = "calculation";

	private final String id;
	private final Tag tag;

	public SLRuleSystem(String id, SaveLoadAble calc) {
		this.id = id;
		this.tag = calc.getSaveTag(TAG_RULESYSTEM);
		tag.setParameter(PARAM_ID, id);
		tag.setParameter(PARAM_TYPE, TYPE_CALCULATION);
	}

	public SLRuleSystem(Tag tag) {
		this.id = tag.getParameter(PARAM_ID);
		this.tag = Tag.cloneTag(tag);
	}

	public String getID() {
		return id;
	}

	@Override
	public Tag toTag() {
		return tag;
	}
}
