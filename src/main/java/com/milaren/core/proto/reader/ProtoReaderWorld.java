/*
 * Builds a WorldData from a world tag. parseWorld creates the world's id, reads the collision
 * flag, then runs the section readers in a fixed order. Each reader looks for its own subtags on
 * the same tag: the visual with its viewpoints, groups, measurement planes and geometry. The
 * shared visual-geometry and generic-component readers run last.
 */
package com.milaren.core.proto.reader;

import com.milaren.core.proto.GroupData;
import com.milaren.core.proto.MeasurementPlanesData;
import com.milaren.core.proto.ProtoId;
import com.milaren.core.proto.Viewpoint;
import com.milaren.core.proto.VisualData;
import com.milaren.core.proto.VisualDataType;
import com.milaren.core.proto.WorldData;
import com.milaren.reader.ParserUtil;
import com.milaren.reader.Tag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtoReaderWorld extends ProtoReaderGeneral {
	/** The logger instance */
	private static final Logger logger = LoggerFactory.getLogger(ProtoReaderWorld.class);

	ProtoReaderWorld() {
	}

	static final WorldData parseWorld(Tag tag) {
		ProtoId id = new ProtoId.Builder(tag, "world").build();

		WorldData data = new WorldData(id);
		
		// Collision is set only when the attribute exists; otherwise the WorldData default stays.
		String collision = tag.getParameter("collision");
		if (collision != null) {
			data.setCollision(ParserUtil.parseBoolean(collision));
		}

		parseVisualWorld(tag, data);
		parseData(tag);
		parseGroup(tag, data);
		parseMeasurementPlanes(tag, data);
		parseGeometry(tag, data);
		ProtoReaderVisualGeometry.parseAndSetVisualGeometry(tag, data);
		ProtoReaderGenericComponent.parse(tag, data);

		return data;
	}

	/**
	 * Reads nothing; a data subtag only produces an error that points to extradata.
	 */
	private static void parseData(Tag tag) {
		Tag deprecated = tag.getSubtag("data");
		if (deprecated!= null) {
			logger.error("Use of 'data' no longer supported on world. Use 'extradata' instead.");
		}
	}
	
	/**
	 * Every direct group child is parsed and added in document order; other children are skipped.
	 */
	private static void parseGroup(Tag tag, WorldData data) {
		for (Tag subTag : tag) {
			if (!subTag.nameIs("group")) continue;

			GroupData gd = ProtoReaderGroup.parseGroup(subTag);
			data.addGroup(gd);
		}
	}

	/**
	 * Reads the measurement planes of the world.
	 * 
	 * @param tag
	 * @param data
	 */
	private static void parseMeasurementPlanes(Tag tag, WorldData data) {
		// The subtag goes to the builder even when it is missing (null), so
		// setMeasurementPlanesData runs on every call.
		Tag subTag = tag.getSubtag("measurementplanes");

		MeasurementPlanesData planes = new MeasurementPlanesData.Builder(subTag).build();

		data.setMeasurementPlanesData(planes);
	}

	private static void parseGeometry(Tag tag, WorldData data) {
		Tag subTag = tag.getSubtag("geometry");
		if (subTag == null) return;

		// A failed geometry parse is only logged; parseWorld still returns the world.
		boolean ok = ProtoReaderGeometry.parseGeometryOnWorld(subTag, data);
		if (!ok) {
			logger.error("something went wrong parsing the Geometry");
		}
	}

	private static final void parseVisualWorld(Tag worldtag, WorldData data) {
		VisualData visual = null;
		Tag vtag = worldtag.getSubtag("visual");

		if (vtag != null) {
			visual = ProtoReaderVisual.parseVisual(vtag);
		} else {
			// Without a visual subtag a PREDEFINED visual is built whose visual id comes from the
			// world's root attribute, defaulting to "root".
			visual = new VisualData("visual", "Visual for World");
			visual.setVisualId(worldtag.getParameter("root", "root"));
			visual.setVisualType(VisualDataType.PREDEFINED);
		}

		data.addVisualData(visual);

		// Viewpoints are direct children of the world tag, not of the visual, and are attached to
		// whichever visual was chosen above.
		for (Tag subTag : worldtag) {
			if (!subTag.nameIs("viewpoint")) continue;

			Viewpoint vp = ProtoReaderVisual.parseViewpoint(subTag);
			visual.addViewpoint(vp);
		}
	}
}
