/*
 * Flattens a measurement into plain string ids so it can be written to a tag tree and read back.
 * One constructor pulls the from and to point selections (component, path, point) and the plane
 * selection (plane id, orientation, offset) out of a live Measurement. The other reads the same
 * values from a measurement tag. toTag writes them in the layout that the tag constructor reads,
 * so the two must change together.
 */
package com.milaren.core.saveload;

import com.milaren.core.state.measurement.Measurement;
import com.milaren.core.state.measurement.MeasurementPointSelection;
import com.milaren.core.state.measurement.plane.MeasurementPlaneSelection;
import com.milaren.reader.Tag;
import com.milaren.util.StringUtils;

import java.util.Collection;

public class SLMeasurement {
	private static final String TAG_MEASUREMENT = "measurement";

	private static final String ELEMENT_TO = "to";
	private static final String ELEMENT_FROM = "from";
	private static final String ELEMENT_PLANE = "plane";

	private static final String ATTRIBUTE_GROUPS = "groups";
	private static final String ATTRIBUTE_VISIBLE_ON_INIT = "visibleOnInit";
	private static final String ATTRIBUTE_COMPONENT = "component";
	private static final String ATTRIBUTE_PATH = "path";
	private static final String ATTRIBUTE_POINT = "point";
	private static final String ATTRIBUTE_ID = "id";
	private static final String ATTRIBUTE_ORIENTATION = "orientation";
	private static final String ATTRIBUTE_OFFSET = "offset";

	/**
	 * The from and to triples mirror the component, path and point attributes on the from and to
	 * child tags.
	 */
	private final String fromComponent;
	private final String fromPath;
	private final String fromPoint;
	private final String toComponent;
	private final String toPath;
	private final String toPoint;
	private final String plane;
	private final String orientation;
	private final String offset;
	/**
	 * Group names travel in the tag as one groups attribute, converted by StringUtils in both
	 * directions.
	 */
	private final Collection<String> groups;


	public SLMeasurement(Measurement measurement) {
		final MeasurementPointSelection from = measurement.getFromSelection();
		final MeasurementPointSelection to = measurement.getToSelection();
		final MeasurementPlaneSelection planeSelection = measurement.getPlaneSelection();

		this.fromComponent = from.getComponent().getId();
		this.fromPath = from.getPath().getId();
		this.fromPoint = from.getPoint().getId();
		this.toComponent = to.getComponent().getId();
		this.toPath = to.getPath().getId();
		this.toPoint = to.getPoint().getId();
		this.plane = planeSelection.getPlaneId();
		this.orientation = planeSelection.getOrientation().getId();
		// The offset is kept only in its toString form, so anything reading it back must parse
		// that text.
		this.offset = planeSelection.getOffset().toString();
		// The groups collection is stored as getGroups returns it, with no copy made here.
		this.groups = measurement.getGroups();
	}

	/**
	 * Relies on the from, to and plane child tags all being present, because their parameters are
	 * read without a null check.
	 */
	public SLMeasurement(Tag tag) {
		this.groups = StringUtils.toList(tag.getParameter(ATTRIBUTE_GROUPS));
		Tag fromTag = tag.getSubtag(ELEMENT_FROM);
		this.fromComponent = fromTag.getParameter(ATTRIBUTE_COMPONENT);
		this.fromPath = fromTag.getParameter(ATTRIBUTE_PATH);
		this.fromPoint = fromTag.getParameter(ATTRIBUTE_POINT);

		Tag toTag = tag.getSubtag(ELEMENT_TO);
		this.toComponent = toTag.getParameter(ATTRIBUTE_COMPONENT);
		this.toPath = toTag.getParameter(ATTRIBUTE_PATH);
		this.toPoint = toTag.getParameter(ATTRIBUTE_POINT);

		Tag psTag = tag.getSubtag(ELEMENT_PLANE);
		this.plane = psTag.getParameter(ATTRIBUTE_ID);
		this.orientation = psTag.getParameter(ATTRIBUTE_ORIENTATION);
		this.offset = psTag.getParameter(ATTRIBUTE_OFFSET);
	}

	/**
	 * Groups go on the measurement tag itself as one attribute. The endpoints and the plane become
	 * three child tags, added in the order from, to, plane.
	 */
	public Tag toTag() {
		Tag tag = Tag.createTag(TAG_MEASUREMENT);
		tag.setParameter(ATTRIBUTE_GROUPS, StringUtils.toString(this.groups));
		Tag fromTag = Tag.createTag(ELEMENT_FROM);
		fromTag.setParameter(ATTRIBUTE_COMPONENT, this.fromComponent);
		fromTag.setParameter(ATTRIBUTE_PATH, this.fromPath);
		fromTag.setParameter(ATTRIBUTE_POINT, this.fromPoint);
		Tag toTag = Tag.createTag(ELEMENT_TO);
		toTag.setParameter(ATTRIBUTE_COMPONENT, this.toComponent);
		toTag.setParameter(ATTRIBUTE_PATH, this.toPath);
		toTag.setParameter(ATTRIBUTE_POINT, this.toPoint);
		Tag planeTag = Tag.createTag(ELEMENT_PLANE);
		planeTag.setParameter(ATTRIBUTE_ID, this.plane);
		planeTag.setParameter(ATTRIBUTE_ORIENTATION, this.orientation);
		planeTag.setParameter(ATTRIBUTE_OFFSET, this.offset);

		tag.addSubTag(fromTag);
		tag.addSubTag(toTag);
		tag.addSubTag(planeTag);

		return tag;
	}

	public final String getFromComponent() {
		return fromComponent;
	}

	public final String getFromPath() {
		return fromPath;
	}

	public final String getFromPoint() {
		return fromPoint;
	}

	public final String getToComponent() {
		return toComponent;
	}

	public final String getToPath() {
		return toPath;
	}

	public final String getToPoint() {
		return toPoint;
	}

	public final String getPlane() {
		return plane;
	}

	public final String getOrientation() {
		return orientation;
	}

	public final String getOffset() {
		return offset;
	}

	public final Collection<String> getGroups() {
		return groups;
	}

}
