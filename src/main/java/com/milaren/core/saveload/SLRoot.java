/*
 * Holds the three attributes of the savedscene root tag: version, pmid and pmversion. They are
 * read from that tag, or supplied directly, and written back by toTag.
 */
package com.milaren.core.saveload;

import com.milaren.reader.Tag;

import java.util.StringTokenizer;

public final class SLRoot implements SLData {
	private static final String TAG_ROOT = "savedscene";
	private static final String PARAM_VERSION = "version";
	private static final String PARAM_PMID = "pmid";
	private static final String PARAM_PMVERSION = "pmversion";

	private final String sfVersion;
	private final String pmId;
	private final String pmVersion;

	public SLRoot(final String sfVersion, final String pmId, final String pmVersion) {
		this.sfVersion = sfVersion;
		this.pmId = pmId;
		this.pmVersion = pmVersion;
	}

	public SLRoot(Tag tag) {
		this(tag.getParameter(PARAM_VERSION),
			 tag.getParameter(PARAM_PMID),
			 tag.getParameter(PARAM_PMVERSION));
	}

	public final String getPmId() {
		return pmId;
	}

	/**
	 * Returns pmversion
	 * @return null if there is no pmversion saved
	 */
	public final String getPMVersion(){
		return pmVersion;
	}

	public final String getSFVersion(){
		return sfVersion;
	}

	public final boolean hasVersion() {
		return pmVersion != null;
	}
	/**
	 * Returns the Version as a Integer List
	 * @return Integer List
	 */
	public int[] getVersionIntList(){
		// Splits pmversion on dots and parses each piece, so "2.10.3" gives {2, 10, 3}. A
		// non-integer piece throws NumberFormatException, and pmVersion must be non-null, which is
		// what hasVersion checks.
		StringTokenizer st = new StringTokenizer(pmVersion, ".");
		int n = st.countTokens();
		int[] f = new int[n];
		int i = 0;
		while(st.hasMoreTokens()){
			f[i] = Integer.parseInt(st.nextToken());
			++i;
		}
		return f;
	}

	@Override
	public Tag toTag() {
		Tag tag = Tag.createTag(TAG_ROOT);
		tag.setParameter(PARAM_VERSION, sfVersion);
		tag.setParameter(PARAM_PMID, pmId);
		// pmversion is left off the tag when null, so such a scene reads back with hasVersion
		// false. The other two attributes are always set.
		if(pmVersion != null){
			tag.setParameter(PARAM_PMVERSION, pmVersion);
		}
		return tag;
	}
}
