/*
 * Indexes measurement points by id. Builder parses each child of the given tag into a
 * MeasurementPointData. The constructor fails if two points share an id. merge combines a plain
 * map with this set into a new instance.
 */
package com.milaren.core.proto;

import com.milaren.reader.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MeasurementPointsData {

	private final Map<String, MeasurementPointData> points;

	private MeasurementPointsData(Builder builder) {
		points = new HashMap<String, MeasurementPointData>(builder.points.size());
		
		for (MeasurementPointData mp : builder.points) {
			// put returns the earlier point stored under the same id, so a non-null result marks a
			// duplicate and the whole build fails.
			final MeasurementPointData alreadyAdded = points.put(mp.getID(), mp);
			if (alreadyAdded != null) {
				// It is considered a critical error if two Items with the same id exists.
				throw new IllegalArgumentException(String.format("Found two measurementpoints with the same id=%1s", mp.getID()));
			}
		}
	}

	private MeasurementPointsData(Map<String, MeasurementPointData> points) {
		// The map is kept as given, not copied; merge passes in a map it has just built.
		this.points = points;
	}

	public Map<String, MeasurementPointData> getPoints() {
		return points;
	}

	public static class Builder implements com.milaren.util.Builder<MeasurementPointsData> {

		private final Collection<MeasurementPointData> points = new ArrayList<>();
		
		public Builder(Tag measurepoints) {
			// A null tag leaves the collection empty, which gives an empty points map.
			if (measurepoints == null) {
				return;
			}
			for (Tag each : measurepoints) {
				points.add(new MeasurementPointData.Builder(each).build());
			}
		}
		
		@Override
		public MeasurementPointsData build() {
			return new MeasurementPointsData(this);
		}
	}

	public MeasurementPointsData merge(Map<String, MeasurementPointData> pointsData) {
		// This instance's entries are put last, so they win on id clashes: if both hold id "a",
		// the merged map keeps this instance's point. Neither input map is changed.
		final Map<String, MeasurementPointData> merged = new HashMap<String, MeasurementPointData>(pointsData);
		merged.putAll(points);
		return new MeasurementPointsData(merged);
	}
}
