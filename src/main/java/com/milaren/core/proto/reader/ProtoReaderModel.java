/*
 * Dispatches each model-file tag to the parser for its kind by matching the tag name in parseTag.
 * Most kinds go to static parsers in sibling reader classes, while features, systems and zones are
 * built here. Grouping tags are detected by isWrapper and handed to parseWrapper together with
 * this reader. Names matched by none of these fall through to the parent reader's parseTag. A
 * feature gets a direct visual on part 0 whenever it carries VRML code or a color.
 */
package com.milaren.core.proto.reader;

import com.milaren.core.proto.Feature;
import com.milaren.core.proto.Proto;
import com.milaren.core.proto.ProtoId;
import com.milaren.core.proto.VisualDataType;
import com.milaren.core.proto.WorldData;
import com.milaren.core.proto.ZoneData;
import com.milaren.reader.ParserUtil;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;

import java.awt.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This contains the parser for any model-related tag.
 */
 public final class ProtoReaderModel extends ProtoReader {

	
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.proto.reader.ProtoReaderModel");
	
	protected ProtoReaderModel() {
		
	}
	
	@Override
	public final Proto parseTag(Tag t) {
		// Names are tested in order and the first match wins; domain and contdomain both reach the
		// same domain parser.
		if (t.nameIs("modeldescription")) {
			return ProtoReaderModelDescription.parse(t);
		}
		else if (t.nameIs("component")) {
			return ProtoReaderComponent.parse(t);
		}
		else if (t.nameIs("template")) {
			return ProtoReaderComponent.parseTemplate(t);
		}
		else if (t.nameIs("world")) {
			return ProtoReaderWorld.parseWorld(t);
		}
		else if (t.nameIs("feature")) {
			return parseFeature(t);
		}
		else if (t.nameIs("visual")) {
			return ProtoReaderVisual.parseTop(t);
		}
		else if (t.nameIs("measurementvisual")) {
			return ProtoReaderVisual.parseMeasurementVisual(t);
		}
		else if (t.nameIs("geometry")) {
			return ProtoReaderGeometry.parseGeometry(t);
		}
		else if (t.nameIs("completer")) {
			// Unlike the other delegated parsers, the completer parser also receives this reader.
			return ProtoReaderCompleter.parseCompleters(t, this);
		}
		else if (t.nameIs("messages")) {
			return ProtoReaderMessages.parseMessages(t);
		}
		else if (t.nameIs("logic")) {
			return ProtoReaderState.parseLogic(t);
		}
		else if (t.nameIs("domain")) {
			return ProtoReaderState.parseDomain(t);
		}
		else if (t.nameIs("contdomain")) {
			return ProtoReaderState.parseDomain(t);
		}
		else if (t.nameIs("dictionary")) {
			return parseTable(t);
		}
		else if (isWrapper(t)) {
			return parseWrapper(this,t);
		}
		else if (t.nameIs("system")) {
			return parseSystem(t);
		}
		else return super.parseTag(t);
	}
	
	/**
	 * Recognizes only the plural grouping names; every other name, including the singular ones
	 * handled in parseTag, gives false.
	 */
	private boolean isWrapper(Tag tag) {
		
		if (tag.nameIs("domains") == true) {
			return true;
		}
		if (tag.nameIs("tables") == true) {
			return true;
		}
		else if (tag.nameIs("dictionaries") == true) {
			return true;
		}
		else if (tag.nameIs("components") == true) {
			return true;
		}
		else if (tag.nameIs("templates") == true) {
			return true;
		}
		else if (tag.nameIs("groups") == true) {
			return true;
		}
		else if (tag.nameIs("visuals") == true) {
			return true;
		}
		else if (tag.nameIs("geometries") == true) {
			return true;
		}
		else if (tag.nameIs("features") == true) {
			return true;
		}
		return false;
	}
	
	/**
	 * The id is built from the tag with the kind system, and the generic component parser then
	 * fills the remaining fields of the new SystemData.
	 */
	protected final WorldData.SystemData parseSystem(Tag tag) {
		ProtoId id = new ProtoId.Builder(tag, "system").build();
		
		WorldData.SystemData comp = new WorldData.SystemData(id);
		
		ProtoReaderGenericComponent.parse(tag, comp);
		
		return comp;
	}

	/**
	 * Common visual attributes are read first; a vrml subtag and a color subtag each switch the
	 * feature to a direct visual on part 0, and when both are present the color is set on top of
	 * the VRML code.
	 */
	private static final Proto parseFeature(Tag t) {
		Feature p = new Feature();
		
		parseProtoVisual(p, t);
		
		Tag vrml = t.getSubtag("vrml");
		if (vrml != null) {
			p.setVrmlCode(vrml.getContent());
			p.setVisualType(VisualDataType.DIRECT);
			p.setPart(0);
		}
		
		Tag color = t.getSubtag("color");
		// Without a color subtag the feature keeps the visual setup it already has, either the
		// VRML one or the one from parseProtoVisual.
		if (color == null) return p;
		
		
		// Pink is kept when the value attribute is missing or does not hold three or four
		// integers; three integers (255, 0, 0) give opaque red, and a fourth adds alpha as the
		// last component.
		Color result = Color.PINK;
		String svalue = color.getParameter("value");
		if (svalue != null) {
			int[] value = ParserUtil.parseIntegers(svalue);
			if (value.length == 3) result = new Color(value[0],value[1],value[2]);
			else if (value.length == 4) {
				result = new Color(value[0],value[1],value[2],value[3]);
			}
			else {
				// Only a wrong integer count is logged; a missing value attribute yields pink
				// without any message.
				logger.error(DebugController.MODEL,"Could not parse value={} as a color on feature={}. Forcing to PINK",svalue,p.getID());
			}
		}
		p.setColor(result);
		p.setVisualType(VisualDataType.DIRECT);
		p.setPart(0);
		
		return p;
		
	}
	
	
	/**
	 * Each zone setter runs only when its attribute is present, so absent attributes leave the
	 * ZoneData defaults untouched; subtags are then scanned for geometry and visuals.
	 */
	final static ZoneData parseZone(Tag tag) {
		ZoneData zone = new ZoneData();
		
		parseProto(zone, tag, "zone");		
		
		String temp = tag.getParameter("zoneindex");
		if (temp != null) {
			int ind = ParserUtil.parseInt(temp);
			zone.setZoneIndex(ind);
		}
		
		temp = tag.getParameter("zonelist");		
		if (temp != null) {
			int[] ind = ParserUtil.parseIntegers(temp);
			zone.setZoneIndices(ind);
		}
		
		// The spelling behavior is looked up first and behaviour is only its default, so behavior
		// wins when both are given.
		temp = tag.getParameter("behavior", tag.getParameter("behaviour"));
		if (temp != null) zone.setBehaviour(temp);
		
		temp = tag.getParameter("checkfilter");
		if (temp != null) zone.setCheckFilter(temp);
		
		temp = tag.getParameter("filterlist");
		if (temp != null) {
			int[] list = ParserUtil.parseIntegers(temp);
			if (list != null) {
				zone.setFilterList(list);
			}
		}
		
		String tmp = tag.getParameter("showalways");
		if (tmp != null) {
			boolean enable = ParserUtil.parseBoolean(tmp);
			zone.setShowAlways(enable);
		}
		
		
		tmp = tag.getParameter("flashoncollision");
		if (tmp != null) {
			boolean enable = ParserUtil.parseBoolean(tmp);
			zone.setFlashOnCollision(enable);
		}
		
		tmp = tag.getParameter("showoncollision");
		if (tmp != null) {
			boolean enable = ParserUtil.parseBoolean(tmp);
			zone.setShowOnCollision(enable);
		}

		// A later visualgeometry subtag replaces an earlier one, while every visual subtag is
		// added; subtags with other names are ignored.
		for (Tag subTag : tag) {
			if (subTag.nameIs("visualgeometry")) {
				zone.setVisualGeometry(ProtoReaderVisualGeometry.parseVisualGeometry(subTag));
			}
			else if (subTag.nameIs("visual")) {
				zone.addVisualData(ProtoReaderVisual.parseVisual(subTag));
			}

		}			
		return zone;
	}


	
}
