/*
 * Holds one measurement point read from a reader Tag: its proto id, a required plug name and an
 * optional visual. Builder reads these from the tag, and build() hands the builder to the private
 * constructor. The constructor rejects a missing plug with a NullPointerException. A visual that
 * fails to build is logged and left null.
 */
package com.milaren.core.proto;

import com.milaren.reader.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeasurementPointData extends Proto {

	private static final Logger logger = LoggerFactory.getLogger(MeasurementPointData.class.getName());

	private final String plug;
	private final VisualMeasurementPointData visual;

	private MeasurementPointData(Builder builder) {
		super(builder.protoId, MODELOBJECT);
		// This runs after super, so getID() in the error message can already read the stored id.
		checkRequired(builder);
		plug = builder.plug;
		visual = builder.visual;
	}

	private void checkRequired(Builder builder) {
		if (builder.plug == null) {
			String errMsg = String.format("None of these parameters may be null on measurementpoint=%1s: plug=%2s", getID(), builder.plug);
			throw new NullPointerException(errMsg);
		}
    }

	public String getPlug() {
		return plug;
	}

	public VisualMeasurementPointData getVisual() {
		return visual;
	}

	public static class Builder implements com.milaren.util.Builder<MeasurementPointData> {

		private static final String PARAM_PLUG = "plug";
		private static final String TAG_VISUALREF = "visualref";

		private final ProtoId protoId;
		private final String plug;

		private VisualMeasurementPointData visual;

		public Builder(final Tag tag) {
		    protoId = new ProtoId.Builder(tag).build();
			// The plug may be null here. Only the constructor rejects a missing plug, not the
			// builder.
			plug = tag.getParameter(PARAM_PLUG);
			Tag visual = tag.getSubtag(TAG_VISUALREF);
			if (visual != null) {
                this.buildVisual(visual);
            }
		}

        private void buildVisual(Tag visual) {
            try {
                this.visual = new VisualMeasurementPointData.Builder(visual).build();
            } catch (NullPointerException e) {
                logger.error("Error creating a visual. A Invisible will be created instead", e);
                this.visual = null;
            }

        }

		@Override
		public MeasurementPointData build() {
			return new MeasurementPointData(this);
		}
	}

}
