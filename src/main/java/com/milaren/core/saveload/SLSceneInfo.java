/*
 * Holds the maxnr attribute of a sceneinfo tag as an unparsed string, read by the tag constructor
 * and written back by toTag.
 */
package com.milaren.core.saveload;

import com.milaren.reader.Tag;

final class SLSceneInfo implements SLData {
	private static final String TAG_SCENEINFO = "sceneinfo";
	private static final String PARAM_MAXNR = "maxnr";

	private final String maxnr;

	public SLSceneInfo(final String maxnr) {
		this.maxnr = maxnr;
	}

	public SLSceneInfo(Tag t) {
		this(t.getParameter(PARAM_MAXNR));
	}

	public String getMaxNr() {
		return maxnr;
	}

	@Override
	public Tag toTag() {
		Tag tag = Tag.createTag(TAG_SCENEINFO);
		tag.setParameter(PARAM_MAXNR, maxnr);
		return tag;
	}
}
