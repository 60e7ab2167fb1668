/*
 * Holds the line, text and marker styles of a measurement as read from a reader Tag. The three
 * style names are stored as read. The marker parameter is parsed into the Marker enum, which gives
 * start and end marker names for each model format.
 */
package com.milaren.core.proto;

import com.milaren.reader.Tag;

public class MeasurementStyleData {

	public final String offsetLineStyle;
	public final String measurementLineStyle;
	public final String textStyle;
	public final Marker marker;

	public enum Marker {

		NONE("none", "invisibleMarker", "invisibleMarker"),
		ARROW_OUTLINED("arrow_outlined", "triangleOutlinedStart", "triangleOutlinedEnd"),
		ARROW_FILLED("arrow_filled", "triangleFilledStart", "triangleFilledEnd");

		public final String modelFormat;
		public final String startMarker;
		public final String endMarker;

		private Marker(String modelFormat, String startMarker, String endMarker) {
			this.modelFormat = modelFormat;
			this.startMarker = startMarker;
			this.endMarker = endMarker;
		}

		/**
		 * Matching ignores case, and null comes back when nothing matches, including for null
		 * input, since equalsIgnoreCase(null) is false. For example, "Arrow_Outlined" gives
		 * ARROW_OUTLINED.
		 */
		public static Marker fromString(String modelFormat) {
			for (Marker marker : values()) {
				if (marker.modelFormat.equalsIgnoreCase(modelFormat)) {
					return marker;
				}
			}
			return null;
		}
	}

	public MeasurementStyleData(Builder builder) {
		offsetLineStyle = builder.offsetLineStyle;
		measurementLineStyle = builder.measurementLineStyle;
		textStyle = builder.textStyle;
		marker = builder.marker;
    }

	public static class Builder implements com.milaren.util.Builder<MeasurementStyleData> {

		private static final String PARAM_OFFSET_LINE_STYLE = "offsetLineStyle";
		private static final String PARAM_MEASUREMENT_LINE_STYLE = "measurementLineStyle";
		private static final String PARAM_TEXT_STYLE = "textStyle";
		private static final String PARAM_MARKER = "marker";

		private final String offsetLineStyle;
		private final String measurementLineStyle;
		private final String textStyle;
		private final Marker marker;

		public Builder(Tag tag) {
			// Style names are stored as read and stay null when the tag lacks them.
			this.offsetLineStyle = tag.getParameter(PARAM_OFFSET_LINE_STYLE);
			this.measurementLineStyle = tag.getParameter(PARAM_MEASUREMENT_LINE_STYLE);
			this.textStyle = tag.getParameter(PARAM_TEXT_STYLE);
			String paramMarker = tag.getParameter(PARAM_MARKER);
			Marker parsedMarker = Marker.fromString(paramMarker);
			// A missing or unknown marker falls back to ARROW_FILLED: "dotted" parses to null and
			// becomes ARROW_FILLED, while "none" gives NONE.
			this.marker = parsedMarker == null ? Marker.ARROW_FILLED : parsedMarker;
		}
		
		@Override
		public MeasurementStyleData build() {
			return new MeasurementStyleData(this);
		}
    }
}
