/*
 * Holds the settings of one zone on a model: a behaviour code, a zone index or index list, three
 * display flags, a check-filter mode with an optional list, and an optional visual geometry and
 * visual. Behaviour and filter modes are stored as int codes that double as positions in two name
 * arrays. Static lookups turn names into codes and back, logging bad input and falling back
 * instead of throwing. Setters only store values. addVisualData also marks the zone as referring
 * when its visual refers, and resolveMe later resolves that visual.
 */
package com.milaren.core.proto;

import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZoneData extends ModelProto {

	private static final Logger logger = LoggerFactory.getLogger(ZoneData.class.getName());

	/**
	 * Each code equals the position of its name in ZONE_BEHAVIOUR_NAMES, so constants and names
	 * must stay in the same order.
	 */
	public static final int ZONE_NONE = 0;
	public static final int ZONE_COLLISION = 1;
	public static final int ZONE_SOFTCOLLISION = 2;
	public static final int ZONE_SENSOR = 3;
	public static final int ZONE_INDEXSENSOR = 4;
	public static final int ZONE_VISUAL = 5;
	public static final int ZONE_CUSTOM = 6;

	private static final String[] ZONE_BEHAVIOUR_NAMES = { "none", "collision", "soft", "sensor", "indexsensor", "visual", "custom" };

	/**
	 * Searches the names from last to first with an exact, case-sensitive equals and returns the
	 * matching position; e.g. "sensor" gives 3, ZONE_SENSOR. A null or unknown name is logged and
	 * gives 0, ZONE_NONE.
	 */
	public static final int zoneBehaviour(final String beh) {
		int i = ZONE_BEHAVIOUR_NAMES.length;
		while (i > 0) {
			if (ZONE_BEHAVIOUR_NAMES[--i].equals(beh)) {
				return i;
			}
		}
		logger.error("unrecognized : {}", beh);
		return 0;
	}

	/**
	 * Reverse lookup; a code outside 0..6 is logged and gives null rather than throwing.
	 */
	public static final String zoneBehaviour(final int type) {
		if (type < 0 || type >= ZONE_BEHAVIOUR_NAMES.length) {
			logger.error("out of bounds : {}", type);
			return null;
		}
		return ZONE_BEHAVIOUR_NAMES[type];
	}

	/**
	 * Defaults are collision behaviour and index -1 until setZoneIndex is called; zoneindices
	 * stays null unless a list is set.
	 */
	private int behaviour = ZONE_COLLISION;
	private int zoneindex = -1;
	private int[] zoneindices = null;
	// TODO handle zone 'behaviour'-specific stuff like showAlways, etc

	private boolean showAlways = false;
	private boolean flashOnCollision = true;
	private boolean showOnCollision = true;

	/**
	 * An unknown name comes back from the lookup as 0, so the stored behaviour is "none" rather
	 * than the collision default.
	 */
	public void setBehaviour(final String beh) {
		behaviour = zoneBehaviour(beh);
		if (behaviour < 0 || behaviour > ZONE_CUSTOM) {
			logger.error("unrecognized : {}", beh);
			behaviour = ZONE_COLLISION;
		}
	}

	public int getBehaviour() {
		return behaviour;
	}

	public void setZoneIndex(final int index) {
		zoneindex = index;
	}

	/**
	 * A null list is logged and ignored, keeping any earlier array; otherwise the caller's array
	 * itself is kept.
	 */
	public void setZoneIndices(final int[] list) {
		if (list == null) {
			logger.error("set with null");
			return;
		}
		zoneindices = list;
	}

	public int getZoneIndex() {
		return zoneindex;
	}

	public int[] getZoneIndices() {
		return zoneindices;
	}

	public void setShowAlways(final boolean flag) {
		showAlways = flag;
	}

	public void setFlashOnCollision(final boolean flag) {
		flashOnCollision = flag;
	}

	public void setShowOnCollision(final boolean flag) {
		showOnCollision = flag;
	}

	public boolean showAlways() {
		return showAlways;
	}

	public boolean flashOnCollision() {
		return flashOnCollision;
	}

	public boolean showOnCollision() {
		return showOnCollision;
	}

	public ZoneData() {
		super(13);
	}

	private VisualGeometryData vizgeo = null;

	public void setVisualGeometry(final VisualGeometryData vizgeo) {
		this.vizgeo = vizgeo;
	}

	public VisualGeometryData getVisualGeometry() {
		return vizgeo;
	}

	private VisualData visual = null;

	/**
	 * Replaces any earlier visual, but the referring flag is only ever raised here, so a later
	 * non-referring visual leaves it set.
	 */
	public void addVisualData(final VisualData data) {
		if (data.refers) {
			refers = true;
		}
		visual = data;
	}

	public VisualData getVisualData() {
		return visual;
	}

	// //////////////////// CHECKFILTER ////////////////

	public static final int FILTER_ALL = 1;
	public static final int FILTER_MY = 2;
	public static final int FILTER_NONE = 3;
	public static final int FILTER_LIST = 4;

	/**
	 * Position 0, "notset", has no constant; FILTER_ALL to FILTER_LIST are 1 to 4, matching "all",
	 * "ownindex", "none" and "list".
	 */
	private static final String[] FILTER_NAMES = { "notset", "all", "ownindex", "none", "list" };

	/**
	 * Same backward search as zoneBehaviour; e.g. "list" gives 4, FILTER_LIST, and an unknown name
	 * is logged and gives 0, "notset".
	 */
	public static final int checkFilter(final String beh) {
		int i = FILTER_NAMES.length;
		while (i > 0) {
			if (FILTER_NAMES[--i].equals(beh)) {
				return i;
			}
		}
		logger.error("unrecognized : {}", beh);
		return 0;
	}

	public static final String checkFilter(final int type) {
		if (type < 0 || type >= FILTER_NAMES.length) {
			logger.error("out of bounds : {}", type);
			return null;
		}
		return FILTER_NAMES[type];
	}

	/**
	 * Defaults to "ownindex".
	 */
	private int checkfilter = FILTER_MY;

	public int getCheckFilter() {
		return checkfilter;
	}

	/**
	 * The lookup never returns a negative value, so an unknown name stores 0, "notset".
	 */
	public void setCheckFilter(final String filter) {
		final int temp = checkFilter(filter);
		if (temp >= 0) {
			checkfilter = temp;
		}
	}

	private int[] filterlist = null;

	/**
	 * Stores the list even when the filter is not "list"; the mismatch is only logged, so set the
	 * filter first to avoid that log.
	 */
	public void setFilterList(final int[] filterlist) {
		if (checkfilter != FILTER_LIST) {
			logger.error("only relevant if checkfilter is 'list'");
		}
		this.filterlist = filterlist;
	}

	public int[] getFilterList() {
		return filterlist;
	}

	@Override
	protected boolean resolveMe() {
		// Succeeds when there is no visual or it does not refer; otherwise the result is whatever
		// the visual's own resolve returns.
		boolean flag = true;
		if (visual != null && visual.refers) {
			logger.trace(DebugController.TEST, "using visual template functionality on : {}", this);
			flag &= visual.resolve();
		}
		return flag;
	}

}
