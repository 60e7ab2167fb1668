package com.milaren.core.geometry;

import com.milaren.util.geometry.VBCoordSys;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * class used for resolving addTo definitions for coordinates.
 * <p>
 * A coordinate referring to another one is transformed by the referenced
 * coordinate once that one has been resolved itself.
 * 
 */

class CoordWrapper {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.geometry.CoordWrapper");

	VBCoordSys coord = null;
	String addToRef = null;
	boolean refers = false;

	CoordWrapper(VBCoordSys coord, String relative) {
		this.coord = coord;
		setAddTo(relative);
	}

	/**
	 * A null reference leaves refers false, so resolve returns true without transforming.
	 */
	void setAddTo(String add) {
		if (add == null) {
			return;
		}
		addToRef = add;
		refers = true;
	}

	/**
	 * Resolves a chain of references depth first, so each referenced coordinate is transformed
	 * before it is applied here. A missing reference returns false and leaves this coordinate
	 * unchanged.
	 */
	boolean resolve(Map<String, CoordWrapper> coords) {
		// nothing to resolve.
		if (!refers) {
			return true;
		}

		// look up the referenced coordinate data.
		CoordWrapper othercoord = coords.get(addToRef);
		if (othercoord == null) {
			logger.error("addTo-coord not found : {}", addToRef);
			return false;
		}

		// resolve the referenced coordinate first.
		if (othercoord.refers) {
			boolean flag = othercoord.resolve(coords);
			if (!flag) {
				return false;
			}
		}
		// do it.
		addToCoordinates(othercoord.coord);
		return true;
	}

	private void addToCoordinates(VBCoordSys geometry) {
		// Clearing refers makes the transform apply only once; later resolve calls return true
		// immediately.
		coord.xform(geometry);
		refers = false;
	}
}
