/*
 * Turns visual, viewpoint and structure tags into VisualData, Viewpoint and HandleData objects.
 * parseVisual reads the visual's type, file, sensor and part, then its optional structure and
 * effects subtags. Each structure child becomes a handle through parseHandle, and the tag name
 * picks its handle and findby codes. parseHandle and parseHandleSubnodes call each other, so
 * nested handle tags build a tree of sub-handles and field handles. parseMeasurementVisual builds
 * a fixed handle tree in code and reads no structure from the tag.
 */
package com.milaren.core.proto.reader;

import com.milaren.core.proto.Camera;
import com.milaren.core.proto.HandleData;
import com.milaren.core.proto.MeasurementStyleData;
import com.milaren.core.proto.Table;
import com.milaren.core.proto.Viewpoint;
import com.milaren.core.proto.VisualData;
import com.milaren.core.proto.VisualDataType;
import com.milaren.core.proto.VisualEffectData;
import com.milaren.reader.ParserUtil;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.VBCoordSys;
import com.milaren.util.geometry.Vector3f;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal parser class. Everything XML reader related should go in
 * here. All classes named ProtoReader...
 */
public class ProtoReaderVisual extends ProtoReaderGeneral {
	/** The logger instance */
	private static final Logger logger = LoggerFactory.getLogger(ProtoReaderVisual.class);

	private static final String TAG_FIELD = "field";
	private static final String TAG_TABLE = "table";
	private static final String TAG_HANDLE = "handle";
	private static final String TAG_CREATE = "create";
	private static final String TAG_IMPORTFILE = "importfile";
	@Deprecated
	private static final String TAG_COORD = "coord";
	private static final String TAG_STYLEHANDLE = "stylehandle";
	private static final String TAG_STYLEFIELD = "stylefield";
	private static final String TAG_STYLESHEET = "stylesheet";

	private static final String PARAM_VISUALID = "visualid";
	private static final String PARAM_VRMLID = "vrmlid";
	private static final String PARAM_FIELDID = "fieldid";
	private static final String PARAM_TARGET = "target";
	private static final String PARAM_FIELD = "field";
	private static final String PARAM_FIELDTYPE = "fieldtype";
	private static final String PARAM_PATH = "path";
	private static final String PARAM_ORDER = "order";
	private static final String PARAM_FINDBY = "findby";
	private static final String PARAM_FILE = "file";
	private static final String PARAM_NODETYPE = "nodetype";
	private static final String PARAM_RELATIVE = "relative";
	private static final String PARAM_VALUE = "value";

	/**
	 * Only the order attribute is optional here: when it is absent, setOrder is never called.
	 * isinit defaults to "false", so setInit runs only for a literal true (case-insensitive).
	 */
	static final Viewpoint parseViewpoint(Tag tag) {
		Viewpoint viewpoint = new Viewpoint();
		parseProtoVisual(viewpoint, tag);

		String ordstr = tag.getParameter(PARAM_ORDER);
		if (ordstr != null) {
			int order = ParserUtil.parseInt(ordstr);
			viewpoint.setOrder(order);
		}

		boolean init = Boolean.parseBoolean(tag.getParameter("isinit", "false"));
		if (init) viewpoint.setInit();

		parseCamera(tag, viewpoint);

		return viewpoint;
	}

	/**
	 * When there is no camera subtag the viewpoint keeps no camera at all. Missing attributes fall
	 * back to position (0,0,0), orientation (0,0,1), rotation 0 and field of view 90.
	 */
	private static void parseCamera(Tag viewpointTag, Viewpoint viewpoint) {
		Tag tag = viewpointTag.getSubtag("camera");
		if (tag == null) return;

		String positionStr = tag.getParameter("position", "(0,0,0)");
		float[] positionValues = ParserUtil.parseFloats(positionStr);
		Vector3f position = new Vector3f(positionValues);

		String orientationStr = tag.getParameter("orientation", "(0,0,1)");
		float[] orientationValues = ParserUtil.parseFloats(orientationStr);
		Vector3f orientation = new Vector3f(orientationValues);

		String rotationStr = tag.getParameter("rotation", "0");
		float rotation = ParserUtil.parseFloat(rotationStr);

		String fovStr = tag.getParameter("fieldofview", "90");
		float fov = ParserUtil.parseFloat(fovStr);

		viewpoint.setCamera(new Camera(position, orientation, rotation, fov));
	}

	/**
	 * Delegates unchanged to parseVisual; top-level visuals get no special handling.
	 */
	static final VisualData parseTop(Tag tag) {
		return parseVisual(tag);
	}

	/**
	 * Builds the assembly visual used to draw a measurement line.
	 * 
	 * @param tag
	 * @return
	 */
	static final VisualData parseMeasurementVisual(Tag tag) {
		// The type is forced to ASSEMBLY whatever the tag says, because the graphics come from the
		// handle tree built below.
		VisualData visual = new VisualData();
		parseProtoVisual(visual, tag, "measurementvisual");
		visual.setVisualType(VisualDataType.ASSEMBLY);

		MeasurementStyleData measData = new MeasurementStyleData.Builder(tag).build();
		visual.setMeasurementStyleData(measData);

		// The root handle gets the same handle type, findby type, auto-create and relative handle
		// "node" that parseHandle gives an importfile tag. It loads the fixed measurement line
		// file.
		HandleData importfile = new HandleData("measgfx");
		importfile.setHandleType(4);
		importfile.setFindbyType((byte) 4);
		importfile.setNodeType("importfile");
		importfile.setFile("svg/measurementline.svg");
		importfile.setRelativeHandle("node");
		importfile.setAutoCreate(true);
		visual.addHandle(importfile);

		HandleData from = new HandleData("from");
		from.setVisualId("the_from");
		// The "from" handle uses findby type 0, while "to", "line" and "text" use 7. All four are
		// marked as non-field sub-handles of the importfile handle.
		from.setFindbyType((byte) 0);
		from.setField(false);
		importfile.addSubHandle(from);

		HandleData to = new HandleData("to");
		to.setVisualId("the_to");
		to.setFindbyType((byte) 7);
		to.setField(false);
		importfile.addSubHandle(to);

		HandleData line = new HandleData("line");
		line.setVisualId("the_line");
		line.setFindbyType((byte) 7);
		line.setField(false);
		importfile.addSubHandle(line);

		HandleData text = new HandleData("text");
		text.setVisualId("the_text");
		text.setFindbyType((byte) 7);
		text.setField(false);
		importfile.addSubHandle(text);

		return visual;
	}

	static final VisualData parseVisual(Tag tag) {
		VisualData visual = new VisualData();
		parseProtoVisual(visual, tag, "visual");

		// The type is upper-cased before lookup, so "direct" becomes DIRECT. An unknown name such
		// as "foo" is logged and the default type stays.
		String src = tag.getParameter("type", VisualData.DEFAULT_VISUALTYPE.toString());
		VisualDataType type = VisualData.DEFAULT_VISUALTYPE;
		try {
			type = VisualDataType.valueOf(src.toUpperCase());
		} catch (IllegalArgumentException e) {
			logger.error("Wrong type: {}. Setting to: {}", src, VisualData.DEFAULT_VISUALTYPE);
		}
		visual.setVisualType(type);

		String file = tag.getParameter(PARAM_FILE);
		if (file != null) {
			visual.setFile(file);
			// A file on a visual of type NONE switches it to DIRECT, so the file branch of the
			// switch below handles it.
			if (visual.getVisualType() == VisualDataType.NONE) {
				logger.warn("setting 'file' but visualtype is 'none'. Assume this is a mistake and change to 'direct'");
				visual.setVisualType(VisualDataType.DIRECT);
			}
		}

		String sensor = tag.getParameter("sensor");
		if (sensor != null) {
			visual.setSensorID(sensor);
		}

		// "all" (any case) leaves the part unset. A value like "3" calls setPart(3); a non-number
		// is logged and the part stays unset.
		String spart = tag.getParameter("part", "all");
		if (!spart.equalsIgnoreCase("all")) {
			try {
				int part = Integer.parseInt(spart);
				visual.setPart(part);
			} catch (NumberFormatException e) {
				logger.error("part={} is not a number", spart, e);
			}
		}

		switch (visual.getVisualType()) {
		case PREDEFINED:
			// Nothing additional needed
			break;
		case NONE:
			// Nothing additional needed
			break;
		case ASSEMBLY:
			break;
		case FILE:
			if (file == null) {
				logger.error("no filename found : {}", visual.getID());
			}
			break;
		// Inline vrml content wins over the file. An error is logged only when there is no vrml
		// subtag, no file and the refers flag is false.
		case DIRECT:
			Tag vrmlTag = tag.getSubtag("vrml");
			if (vrmlTag != null) {
				visual.setVrmlCode(vrmlTag.getContent());
			} else if (file == null && !visual.refers) {
				logger.error("neither vrmlcode nor filename found : {}", visual.getID());
			}
			break;
		default:
			logger.error("unknown vrmlType");
			break;
		}

		// Structure and effects are read after the type switch, for every visual type, including
		// NONE.
		Tag structureTag = tag.getSubtag("structure");
		if (structureTag != null) {
			parseStructure(structureTag, visual);
		}

		Tag effects = tag.getSubtag("effects");
		if (effects != null) {
			parseEffects(effects, visual);
		}

		return visual;
	}

	/**
	 * Every child of the structure tag goes through parseHandle whatever its name. An unrecognized
	 * name still yields a handle with only the common attributes set. A missing findby passes null
	 * to setDefaultFindbyType.
	 */
	private static final void parseStructure(Tag tag, VisualData visual) {
		String findby = tag.getParameter(PARAM_FINDBY, null);
		visual.setDefaultFindbyType(findby);
		for (Tag subTag : tag) {
			HandleData h = parseHandle(subTag);
			visual.addHandle(h);
		}
	}

	/**
	 * Each child is delegated to ProtoReaderState and added in document order.
	 */
	private static final void parseEffects(Tag tag, VisualData visual) {
		for (Tag subTag : tag) {
			VisualEffectData effect = ProtoReaderState.parseVisualEffect(subTag);
			visual.addEffect(effect);
		}
	}

	/**
	 * Reads the attributes every handle kind shares, then branches on the tag name to set the
	 * handle type, the findby type and any creation fields. Names outside the listed ones return
	 * with only the shared attributes.
	 */
	private static final HandleData parseHandle(Tag tag) {
		HandleData h = new HandleData();
		parseProto(h, tag);

		// The deprecated vrmlid still wins when present: its value is used, visualid is not read,
		// and only a deprecation error is logged. Otherwise visualid defaults to the handle's own
		// ID.
		String vid = tag.getParameter(PARAM_VRMLID);
		if (vid != null) {
			logger.error(DebugController.DEPRECATED, "Attribute {} is deprecated, please use visualid instead on {}", PARAM_VRMLID, h.getID());
		} else {
			vid = tag.getParameter(PARAM_VISUALID, h.getID());
		}
		h.setVisualId(vid);
		
		String fid = tag.getParameter(PARAM_FIELDID, null);
		h.setFieldName(fid);
		
		String target = tag.getParameter(PARAM_TARGET, "");
		h.setTarget(target);
		
		String fieldstr = tag.getParameter(PARAM_FIELD, String.valueOf(false));
		boolean field = Boolean.parseBoolean(fieldstr);
		h.setField(field);

		String ftype = tag.getParameter(PARAM_FIELDTYPE, null);
		if (ftype != null)
		{
			h.setFieldType(ftype);
		}

		String pathstr = tag.getParameter(PARAM_PATH);
		if (pathstr != null) {
			int[] ilist = ParserUtil.parseIntegers(pathstr);
			h.setPath(ilist);
		}

		String order = tag.getParameter(PARAM_ORDER);
		if (order != null) {
			int o = ParserUtil.parseInt(order);
			h.setOrder(o);
		}
		
		// first, check if this is a stylesheet node.
		if (tag.nameIs(TAG_STYLESHEET)) {
			h.setHandleType(2);
			h.setFindbyType((byte) 0);
			String relative = tag.getParameter(PARAM_RELATIVE);
			h.setRelativeHandle(relative);
			// setting of target etc. taken care off above
			parseHandleSubnodes(h, tag);
		}
		// now we can set some standard values..
		else if (tag.nameIs(TAG_HANDLE) || tag.nameIs(TAG_STYLEHANDLE)) {
			// The visual ids "transform" and "node" (case-insensitive) get fixed codes, and any
			// findby attribute on them is ignored.
			if (h.getVisualId().equalsIgnoreCase("transform")) {
				h.setHandleType(1);
				h.setFindbyType((byte) 6);
			} else if (h.getVisualId().equalsIgnoreCase("node")) {
				h.setHandleType(0);
				h.setFindbyType((byte) 6);
			} else {
				String findby = tag.getParameter(PARAM_FINDBY);
				if (findby != null) {
					h.setFindbyType(findby);
				}
			}
			
			// recursive step
			parseHandleSubnodes(h, tag);
		}
		// for these, we need some more fields.
		else if (tag.nameIs(TAG_CREATE) || tag.nameIs(TAG_IMPORTFILE)) {
			// For importfile the nodetype attribute is read but overridden with "importfile", and
			// the file parameter is read. For create, nodetype defaults to "Transform".
			String ntype = tag.getParameter(PARAM_NODETYPE, "Transform");
			
			if (tag.nameIs(TAG_IMPORTFILE)) {
				h.setNodeType("importfile");
				h.setFile(tag.getParameter(PARAM_FILE, true));
			} else {
				h.setNodeType(ntype);
			}

			h.setHandleType(4);
			h.setFindbyType((byte) 4);
			String relative = tag.getParameter(PARAM_RELATIVE);
			h.setRelativeHandle(relative);
			h.setAutoCreate(true);

			// Create and importfile take their coordinate system from a coord subtag, unlike the
			// deprecated standalone coord tag handled below.
			parseCoord(tag, h);
			
			// rec. step
			parseHandleSubnodes(h, tag);
		}
		// this is deprecated
		else if (tag.nameIs(TAG_COORD)) {
			// Uses handle type 3 rather than 4, reads coordinates from the tag itself and does not
			// recurse, so any children of this tag are not read.
			logger.error(DebugController.DEPRECATED, "Please use coord as subtag of create.");
			
			String ntype = tag.getParameter(PARAM_NODETYPE, "Transform");
			h.setNodeType(ntype);

			h.setHandleType(3);
			h.setFindbyType((byte) 4);

			VBCoordSys coord = ParserUtil.parseCoord(tag);
			if (coord != null) h.setCoordSys(coord);
			String relative = tag.getParameter(PARAM_RELATIVE);
			h.setRelativeHandle(relative);
			h.setAutoCreate(true);
			
			// since this node can't have any fields, we don't need any recursion here.
		}

		return h;
	}

	/**
	 * A missing coord subtag, or a null result from ParserUtil.parseCoord, leaves the handle's
	 * coordinate system unchanged.
	 */
	private static void parseCoord(Tag tag, HandleData h) {
		Tag coordtag = tag.getSubtag(TAG_COORD);
		if (coordtag != null) {
			VBCoordSys coord = ParserUtil.parseCoord(coordtag);
			if (coord != null) h.setCoordSys(coord);
		}
	}

	/**
	 * A field is always a field handle tied to its parent through the parent's ID as the relative
	 * handle. Its field name defaults to its own ID, and the value may stay null when the
	 * attribute is missing.
	 */
	private static final HandleData parseField(Tag tag, String parentid) {
		HandleData field = new HandleData();
		parseProto(field, tag);
		field.setField(true);
		field.setRelativeHandle(parentid);

		String fid = tag.getParameter(PARAM_FIELDID, field.getID());
		field.setFieldName(fid);
		
		String target = tag.getParameter(PARAM_TARGET, "");
		field.setTarget(target);

		String type = tag.getParameter(PARAM_FIELDTYPE, null);
		if (type != null) {
			field.setFieldType(type);
		}

		String value = tag.getParameter(PARAM_VALUE, null);
		field.setDataValue(value);

		return field;
	}

	/**
	 * The three checks are independent and cover only table, field/stylefield and
	 * handle/stylehandle. Nested create, importfile or stylesheet tags are skipped here. Each
	 * table found calls setStaticFields again, so several table tags all go through the same
	 * setter.
	 */
	private static final void parseHandleSubnodes(HandleData handleData, Tag htag) {
		for (Tag tag : htag) {
			if (tag.nameIs(TAG_TABLE)) {
				Table fields = parseTable(tag);
				handleData.setStaticFields(fields.getTable());
			}
			if (tag.nameIs(TAG_FIELD) || tag.nameIs(TAG_STYLEFIELD)) {
				HandleData field = parseField(tag, handleData.getID());
				handleData.addFieldHandle(field);
			}
			if (tag.nameIs(TAG_HANDLE) || tag.nameIs(TAG_STYLEHANDLE)) {
				// Recursion through parseHandle lets handles nest to any depth the XML has.
				HandleData subhandle = parseHandle(tag);
				handleData.addSubHandle(subhandle);
			}
		}
	}
}
