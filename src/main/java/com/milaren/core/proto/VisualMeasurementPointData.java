/*
 * Immutable settings for a measurement point, built from a reader Tag through its Builder: the
 * point's id, the handle id whose colour changes, and the standard, selected-from and selected-to
 * colours. All five values are required. The constructor throws if any is null.
 */
package com.milaren.core.proto;

import com.milaren.reader.Tag;

public class VisualMeasurementPointData {

    private final String id;
    private final String colorHid;
    private final String standardColor;
    private final String selectedFromColor;
    private final String selectedToColor;

    private VisualMeasurementPointData(Builder b) {
        checkRequired(b);
        this.id = b.id;
        this.colorHid = b.colorHid;
        this.standardColor = b.standardColor;
        this.selectedFromColor = b.selectedFromColor;
        this.selectedToColor = b.selectedToColor;
    }

    private void checkRequired(Builder b) {
        // All five values go into the exception message, so the null ones show up next to the
        // point's id.
        if (b.id == null || b.colorHid == null || b.standardColor == null || b.selectedFromColor == null || b.selectedToColor == null) {
            String detail = String.format("None of these parameters may be null on visualmeasurementpoint=%1s: colorhid=%2s, standardcolor=%3s, selectedcolorfrom=%4s, selectedcolorto=%5s",
                        b.id, b.colorHid, b.standardColor, b.selectedFromColor, b.selectedToColor);
            throw new NullPointerException(detail);
        }
    }

    public String getId() {
        return id;
    }

    public String getColorHid() {
        return colorHid;
    }

    public String getStandardColor() {
        return standardColor;
    }

    public String getSelectedFromColor() {
        return selectedFromColor;
    }

    public String getSelectedToColor() {
        return selectedToColor;
    }

    public static class Builder implements com.milaren.util.Builder<VisualMeasurementPointData> {

        private final String id;
        private final String colorHid;
        private final String standardColor;
        private final String selectedFromColor;
        private final String selectedToColor;

        /**
         * Reads the lowercase tag parameters id, colorhid, standardcolor, selectedcolorfrom and
         * selectedcolorto.
         */
        public Builder(Tag tag) {
            id = tag.getParameter("id");
            colorHid = tag.getParameter("colorhid");
            standardColor = tag.getParameter("standardcolor");
            selectedFromColor = tag.getParameter("selectedcolorfrom");
            selectedToColor = tag.getParameter("selectedcolorto");
        }

        @Override
        public VisualMeasurementPointData build() {
            return new VisualMeasurementPointData(this);
        }
    }
}
