/*
 * An immutable set of handle ids for one measurement, built from a reader Tag. Builder reads the
 * lowercase parameters id, fromhid, tohid, lengthhid, labelhid and placelabelhid, and build()
 * creates the object. Only id is required. The other ids may be null.
 */
package com.milaren.core.proto;

import com.milaren.reader.Tag;

public class VisualMeasurementData {

    private final String id;
    private final String fromHid;
    private final String toHid;
    private final String lengthHid;
    private final String labelHid;
    private final String placeLabelHid;

    /**
     * Private, so instances come only from Builder.build().
     */
    private VisualMeasurementData(Builder b) {
        checkRequired(b);
        this.id = b.id;
        this.fromHid = b.fromHid;
        this.toHid = b.toHid;
        this.lengthHid = b.lengthHid;
        this.labelHid = b.labelHid;
        this.placeLabelHid = b.placeLabelHid;
    }

    /**
     * Throws NullPointerException when the tag had no id; the other fields are not checked.
     */
    private void checkRequired(Builder b) {
        if (b.id == null) {
            throw new NullPointerException("Id cannot be null");
        }
    }

    public String getId() {
        return id;
    }

    public String getFromHid() {
        return fromHid;
    }

    public String getToHid() {
        return toHid;
    }

    public String getLengthHid() {
        return lengthHid;
    }

    public String getLabelHid() {
        return labelHid;
    }

    public String getPlaceLabelHid() {
        return placeLabelHid;
    }

    public static class Builder implements com.milaren.util.Builder<VisualMeasurementData> {

        private final String id;
        private final String fromHid;
        private final String toHid;
        private final String lengthHid;
        private final String labelHid;
        private final String placeLabelHid;

        /**
         * Reads every parameter once, here; the builder keeps no further link to the tag.
         */
        public Builder(Tag tag) {
            id = tag.getParameter("id");
            fromHid = tag.getParameter("fromhid");
            toHid = tag.getParameter("tohid");
            lengthHid = tag.getParameter("lengthhid");
            labelHid = tag.getParameter("labelhid");
            placeLabelHid = tag.getParameter("placelabelhid");
        }

        @Override
        public VisualMeasurementData build() {
            return new VisualMeasurementData(this);
        }
    }
}
