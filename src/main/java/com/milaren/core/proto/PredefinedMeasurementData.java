/*
 * Describes a predefined measurement between a from point on a path and a to point on a path,
 * taken on a plane with an orientation and an offset, plus group names. Builder reads the raw
 * strings from a Tag and fills in defaults for the plane values. The constructor then turns every
 * string into its element object, so conversion errors surface in build().
 */
package com.milaren.core.proto;

import com.milaren.core.state.measurement.OrientationElement;
import com.milaren.core.state.measurement.PathElement;
import com.milaren.core.state.measurement.PlaneElement;
import com.milaren.core.state.measurement.PointElement;
import com.milaren.reader.Tag;
import com.milaren.util.StringUtils;

import java.util.Collection;

public class PredefinedMeasurementData extends Proto {

	private final PathElement fromPath;
	private final PathElement toPath;
	private final PointElement fromPoint;
	private final PointElement toPoint;
	private final PlaneElement plane;
	private final OrientationElement orientation;
	private final Double offset;
	private final Collection<String> groups;

	private PredefinedMeasurementData(Builder builder) {
		// No id is given, so every instance gets Proto's dummy id "DummyProtoId(model)".
		super(MODELOBJECT);
		// The raw strings go straight to the element constructors; absent from or to parameters
		// arrive as null.
		this.fromPath = new PathElement(builder.fromPath);
		this.toPath = new PathElement(builder.toPath);
		this.fromPoint = new PointElement(builder.fromPoint);
    	this.toPoint = new PointElement(builder.toPoint);
		this.plane = new PlaneElement(builder.planeId);
		this.orientation = OrientationElement.valueOf(builder.planeOrientation);
		// A non-numeric offset such as "wide" makes Double.valueOf throw NumberFormatException,
		// and build() fails.
		this.offset = Double.valueOf(builder.planeOffset);
		this.groups = builder.groups;
	}
	
	public PathElement getFromPath() {
		return fromPath;
	}
	
	public PathElement getToPath() {
		return toPath;
	}
	
	public PointElement getFromPoint() {
		return fromPoint;
	}
	
	public PointElement getToPoint() {
		return toPoint;
	}
	
	public PlaneElement getPlane() {
		return plane;
	}
	
	public OrientationElement getOrientation() {
		return orientation;
	}

	public Double getOffset() {
		return offset;
	}

	public Collection<String> getGroups() {
		return groups;
	}

	public static class Builder implements com.milaren.util.Builder<PredefinedMeasurementData> {

		private static final String FROM_PATH = "frompath";
		private static final String FROM_POINT = "frompoint";
		private static final String TO_PATH = "topath";
		private static final String TO_POINT = "topoint";
		private static final String TAG_PLANE = "plane";
		private static final String PLANE_ID = "id";
		private static final String PLANE_ORIENTATION = "orientation";
		private static final String PLANE_OFFSET = "offset";
		private static final String MEAS_GROUPS = "groups";

		/**
		 * These defaults apply when the plane subtag, or one of its parameters, is absent.
		 */
		private static final String DEFAULT_PLANE_ID = "";
		private static final String DEFAULT_ORIENTATION = "horizontal";
		private static final String DEFAULT_OFFSET = "1.0";
		private static final String DEFAULT_GROUPS = "";

		private final String fromPath;
		private final String fromPoint;
		private final String toPath;
		private final String toPoint;
		private final Collection<String> groups;

		private String planeId;
		private String planeOrientation;
		private String planeOffset;

		public Builder(Tag tag) {
			this.fromPath = tag.getParameter(FROM_PATH);
			this.fromPoint = tag.getParameter(FROM_POINT);
			this.toPath = tag.getParameter(TO_PATH);
    		this.toPoint = tag.getParameter(TO_POINT);
    		// An absent groups parameter becomes the empty-string default before
    		// StringUtils.toList turns it into a collection.
    		this.groups = StringUtils.toList(tag.getParameter(MEAS_GROUPS, DEFAULT_GROUPS));
    		final Tag plane = tag.getSubtag(TAG_PLANE);
    		// With a plane subtag, each missing parameter defaults on its own: a plane with only
    		// id "p1" gets orientation "horizontal" and offset "1.0". Without the subtag, all
    		// three take their defaults.
    		if (plane != null) {
    			this.planeId = plane.getParameter(PLANE_ID, DEFAULT_PLANE_ID);
    			this.planeOrientation = plane.getParameter(PLANE_ORIENTATION, DEFAULT_ORIENTATION);
    			this.planeOffset = plane.getParameter(PLANE_OFFSET, DEFAULT_OFFSET);
    		} else {
    			// found no plane
    			this.planeId = DEFAULT_PLANE_ID;
    			this.planeOrientation = DEFAULT_ORIENTATION;
    			this.planeOffset = DEFAULT_OFFSET;
    		}
		}

		@Override
		public PredefinedMeasurementData build() {
			return new PredefinedMeasurementData(this);
		}
    }

	@Override
	public String toString() {
		// The to side is listed before the from side, each as point@path using the elements' own
		// toString.
		return "Measurement(" + toPoint + "@" + toPath + " -> " + fromPoint + "@" + fromPath + ")";
	}
}
