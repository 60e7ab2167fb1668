/*
 * Turns a component tag into a ComponentType. parse builds the id and reads the class, cluster,
 * typical, toa and template attributes. It then adds visuals, zones, geometry, visual geometry and
 * config, in that order. parseTemplate reuses parse and only flags the result as a template. A tag
 * with no visual or geometry still gets a default one.
 */
package com.milaren.core.proto.reader;

import com.milaren.core.geometry.GeometryData;
import com.milaren.core.proto.ComponentType;
import com.milaren.core.proto.Proto;
import com.milaren.core.proto.ProtoId;
import com.milaren.core.proto.VisualData;
import com.milaren.core.proto.ZoneData;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtoReaderComponent extends ProtoReaderGeneral {

	private static final Logger logger = LoggerFactory.getLogger(ProtoReaderComponent.class.getName());

	private static final String CLASS_STANDARD = "standard";

	private static final String PARAM_CLASS = "class";
	private static final String PARAM_TEMPLATE = "template";
	private static final String PARAM_TOA = "toa";

	private static final String TAG_GEOMETRY = "geometry";
	private static final String TAG_ZONE = "zone";
	private static final String TAG_VISUAL = "visual";

	/**
	 * Templates are parsed exactly like component types and are flagged only afterwards.
	 */
	static final Proto parseTemplate(final Tag tag) {
		logger.trace(DebugController.MARK, "found template, sofar just parsing a componentType");
		final ComponentType comp = parse(tag);
		comp.setIsTemplate(true);
		return comp;
	}

	/**
	 * This will parse a componentType. Also called to parse a template.
	 * 
	 * @param tag
	 *            The tag describing the componentType.
	 * @return The parsed componentType.
	 */
	static final ComponentType parse(final Tag tag) {

		ProtoId id = new ProtoId.Builder(tag).build();

		String classType = tag.getParameter(PARAM_CLASS, CLASS_STANDARD);

		// Boolean.parseBoolean gives true only for "true" in any case, so a missing or misspelt
		// value gives false.
		boolean cluster = Boolean.parseBoolean(tag.getParameter("cluster", "false"));
		boolean typical = Boolean.parseBoolean(tag.getParameter("typical", "false"));

		String type = tag.getParameter("type"); // the deprecated way, replaced by 'toa'
		if (type != null) {
			logger.warn("Attribute 'type' is DEPRECATED. Please use attribute 'toa' instead!");
		}
		// An explicit toa always wins. Without it, the deprecated type is used if present,
		// otherwise the built id; e.g. type="valve" with no toa gives "valve".
		String toa = tag.getParameter(PARAM_TOA, type == null ? id.getId() : type);

		String template = tag.getParameter(PARAM_TEMPLATE);

		ComponentType comp = new ComponentType(id, classType, cluster, typical, toa, template);

		// Visual and geometry parsing each add a default when the tag has none, while zones get no
		// default.
		parseVisual(tag, comp);
		parseZone(tag, comp);
		parseGeometry(tag, comp);

		// Parse 'visual geometry'
		ProtoReaderVisualGeometry.parseAndSetVisualGeometry(tag, comp);

		// parse 'config'
		ProtoReaderGenericComponent.parse(tag, comp);

		return comp;
	}

	/**
	 * Without a geometry subtag a new default GeometryData is set; a failed parse is only logged
	 * and component parsing continues.
	 */
	private static void parseGeometry(final Tag tag, final ComponentType comp) {
		Tag subTag = tag.getSubtag(TAG_GEOMETRY);
		if (subTag == null) {
			logger.debug(DebugController.NOTE, "no Geometry specified on: {}. Setting a default geometry", comp.getName());
			comp.setGeometry(new GeometryData());
			return;
		}
		boolean ok = ProtoReaderGeometry.parseGeometryOnComp(subTag, comp);
		if (!ok) {
			logger.error("something went wrong parsing the Geometry");
		}
	}

	/**
	 * Every zone subtag adds one ZoneData in document order; other subtags are ignored here.
	 */
	private static void parseZone(final Tag tag, final ComponentType comp) {
		for (Tag subTag : tag) {
			if (subTag.nameIs(TAG_ZONE)) {
				ZoneData cur = ProtoReaderModel.parseZone(subTag);
				comp.addZoneData(cur);
			}
		}
	}

	/**
	 * Each visual subtag adds one VisualData; only when none is found is the shared
	 * DEFAULT_VISUALDATA instance added.
	 */
	private static void parseVisual(final Tag tag, final ComponentType comp) {
		boolean parsed = false;
		for (Tag subTag : tag) {
			if (subTag.nameIs(TAG_VISUAL)) {
				comp.addVisualData(ProtoReaderVisual.parseVisual(subTag));
				parsed = true;
			}
		}
		if (!parsed) {
			// ensure visual
			logger.debug(DebugController.NOTE, "no Visual specified on: {}. Setting 'ghost' default", comp.getName());
			comp.addVisualData(VisualData.DEFAULT_VISUALDATA);
		}
	}

}
