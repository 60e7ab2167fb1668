package com.milaren.motion.templates;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Template of a motion component (mmcomp): the bounding volume hierarchies of
 * a geounit and the offset they are placed at.
 */
public class CollisionData {

	private String offset;
	private final List<BVHData> bvhs = new ArrayList<BVHData>();

	// -1 when there are no bvhs
	public int maxBVHindex = -1;
	public int maxZoneIndex = 0;

	public CollisionData(String id, String offset) {
		this.offset = offset;
	}

	public String getOffset() {
		return offset;
	}

	public void setOffset(String offset) {
		this.offset = offset;
	}

	public void addBVHData(BVHData data) {
		bvhs.add(data);
		maxBVHindex = Math.max(maxBVHindex, data.index);
		maxZoneIndex = Math.max(maxZoneIndex, data.zoneindex);
	}

	public Iterator<BVHData> getBVHdata() {
		return bvhs.iterator();
	}

}
