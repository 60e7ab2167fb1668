/*
 * Reads a visualgeometry tag into VisualGeometryData and attaches it to a component.
 * parseAndSetVisualGeometry finds the subtag, and parseVisualGeometry reads its flags, BVH levels
 * and normal/flash material colours.
 */
package com.milaren.core.proto.reader;

import com.milaren.core.proto.GenericComponentData;
import com.milaren.core.proto.VisualGeometryData;
import com.milaren.reader.ParserUtil;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal parser class. Everything XML reader related should go in here. All
 * classes named ProtoReader...
 */
public class ProtoReaderVisualGeometry extends ProtoReaderGeneral {
	/** The logger instance */
	private static final Logger logger = LoggerFactory.getLogger(ProtoReaderVisualGeometry.class);
	
	/**
	 * Without a visualgeometry subtag the component is left untouched.
	 */
	static void parseAndSetVisualGeometry(Tag tag, GenericComponentData comp) {
		Tag subTag = tag.getSubtag("visualgeometry");
		if (subTag == null) return;

		VisualGeometryData vg = parseVisualGeometry(subTag);
		logger.trace(DebugController.MARK, "found: {}", vg.getID());

		comp.setVisualGeometryData(vg);
	}

	static final VisualGeometryData parseVisualGeometry(Tag tag) {
		VisualGeometryData vg = new VisualGeometryData();
		parseProto(vg, tag, "vizgeo");

		// "showalways" takes precedence over the older "enabled"
		String tmp = tag.getParameter("enabled");
		tmp = tag.getParameter("showalways", tmp);
		if (tmp != null) {
			boolean enable = ParserUtil.parseBoolean(tmp);
			vg.setShowAlways(enable);
		}

		tmp = tag.getParameter("flashoncollision");
		if (tmp != null) {
			boolean enable = ParserUtil.parseBoolean(tmp);
			vg.setFlashOnCollision(enable);
		}

		tmp = tag.getParameter("showoncollision");
		if (tmp != null) {
			boolean enable = ParserUtil.parseBoolean(tmp);
			vg.setShowOnCollision(enable);
		}

		// BVH levels are stored as raw strings, without any parsing here.
		tmp = tag.getParameter("bvhlevel");
		if (tmp != null) {
			vg.setBVHLevel(tmp);
		}
		tmp = tag.getParameter("flashbvhlevel");
		if (tmp != null) {
			vg.setFlashBVHLevel(tmp);
		}

		Iterator iterator = tag.createSubTagIterator();
		while (iterator.hasNext()) {
			Tag subTag = (Tag) iterator.next();

			if (subTag.nameIs("material")) {
				String id = subTag.getParameter("id");
				String color = subTag.getParameter("color");
				String transparency = subTag.getParameter("transparency");
				// Only the ids "normal" and "flash" are applied; any other id is ignored silently.
				// Transparency is capped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0.
				if (id == null) {
					logger.error("id is null. Ignoring tag: {}", subTag);
				} else {
					if (id.equals("normal")) {

						if (color != null) vg.setNormalColor(ParserUtil.parseFloats(color));
						if (transparency != null) vg.setNormalColorTransparency(ParserUtil.cap(ParserUtil.parseFloat(transparency), 0f, 1f));

					}
					if (id.equals("flash")) {
						if (color != null) vg.setFlashColor(ParserUtil.parseFloats(color));
						if (transparency != null) vg.setFlashColorTransparency(ParserUtil.cap(ParserUtil.parseFloat(transparency), 0f, 1f));
					}

				}
			} else {
				// Any subtag other than material is logged and skipped, and parsing goes on.
				logger.error("unrecognized subtag : {}",subTag);
			}
		}
		return vg;
	}
}
