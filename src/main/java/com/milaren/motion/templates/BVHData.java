package com.milaren.motion.templates;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Template of a bounding volume hierarchy. The volumes are ordered breadth
 * first from the root, so that the children of each volume are contiguous and
 * given by its firstChild/lastChild index range.
 */
public class BVHData {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.motion.templates.BVHData");

	public int index;
	public int zoneindex = 0;
	public int count;
	public BVData[] volumes;

	public BVHData(int index, List volumes) {
		this.index = index;
		this.volumes = order(volumes);
		this.count = this.volumes.length;
	}

	// breadth first from the root, setting the child range of each volume
	private BVData[] order(List list) {
		List<BVData> remaining = new ArrayList<BVData>();
		BVData root = null;
		for (Object each : list) {
			if (each == null) {
				continue;
			}
			BVData bv = (BVData) each;
			if (bv.parent == null && root == null) {
				root = bv;
			} else {
				remaining.add(bv);
			}
		}
		if (root == null) {
			if (!remaining.isEmpty()) {
				logger.error("no root volume found in bvh with index : {}", index);
			}
			return new BVData[0];
		}

		List<BVData> ordered = new ArrayList<BVData>();
		ordered.add(root);
		for (int i = 0; i < ordered.size(); i++) {
			BVData node = ordered.get(i);
			node.firstChild = -1;
			node.lastChild = -1;
			for (Iterator<BVData> it = remaining.iterator(); it.hasNext();) {
				BVData bv = it.next();
				if (node.id != null && node.id.equals(bv.parent)) {
					ordered.add(bv);
					it.remove();
					if (node.firstChild == -1) {
						node.firstChild = ordered.size() - 1;
					}
					node.lastChild = ordered.size() - 1;
				}
			}
		}
		for (BVData orphan : remaining) {
			logger.error("parent '{}' not found for bounding volume : {}. Dropped", orphan.parent, orphan);
		}
		return ordered.toArray(new BVData[ordered.size()]);
	}

}
