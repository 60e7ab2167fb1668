/*
 * Builds GeometryData from a geometry tag that holds coords and geounits. Each geounit becomes a
 * GeoUnitData with an optional transform and its joints, an optional mmcomp collision description
 * made of BVHs of OBB or sphere bounding volumes, and motion sensors. Each accepted sensor is
 * added both to its geounit and directly to the geometry. Transform, sensor and mmcomp tags placed
 * directly under the geometry are only logged as obsolete. Each public entry point creates a fresh
 * GeometryData, and the component and world variants attach it to their owner before parsing it.
 */
package com.milaren.core.proto.reader;

import com.milaren.core.geometry.GeoUnitData;
import com.milaren.core.geometry.GeometryData;
import com.milaren.core.geometry.JointData;
import com.milaren.core.geometry.TransformData;
import com.milaren.core.proto.ComponentType;
import com.milaren.core.proto.WorldData;
import com.milaren.motion.templates.BVData;
import com.milaren.motion.templates.BVHData;
import com.milaren.motion.templates.CollisionData;
import com.milaren.motion.templates.SensorData;
import com.milaren.reader.ParserUtil;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.Matrix3f;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.VBCoordSys;
import com.milaren.util.geometry.Vector3f;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProtoReaderGeometry extends ProtoReaderGeneral {
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.proto.reader.ProtoReaderGeometry");

	

	/**
	 * The geometry is attached to p before parsing, so p holds it even if parsing stops early. A
	 * direct offset attribute is logged as an error but is still parsed and set.
	 */
	public static final boolean parseGeometryOnComp(Tag tag, ComponentType p) {
		GeometryData geometry = new GeometryData();
		p.setGeometry(geometry);

		String temp = tag.getParameter("offset", null);
		if (temp != null) {
			logger.error("direct offset has been disabled!");
			float[] offset = ParserUtil.parseFloats(temp);
			geometry.setOffset(offset);
		}

		return parseGeometry(tag, geometry);
	}

	public static final boolean parseGeometryOnWorld(Tag tag, WorldData world) {
		GeometryData geometry = new GeometryData();
		world.setGeometry(geometry);
		return parseGeometry(tag, geometry);
	}

	/**
	 * Unlike the component and world variants, this one also runs parseProto on the geometry. It
	 * ignores the boolean that the shared parser returns.
	 */
	public static final GeometryData parseGeometry(Tag tag) {
		GeometryData geometry = new GeometryData();

		parseProto(geometry, tag);
		parseGeometry(tag, geometry);

		return geometry;
	}

	// the generalize method without new geometry- fits to all
	private static final boolean parseGeometry(Tag tag, GeometryData geometry) {
		for (Tag subTag : tag) {
			if (subTag.nameIs("coords")) {
				parseCoords(subTag, geometry);
			} else if (subTag.nameIs("geounit")) {
				parseGeoUnit(subTag, geometry);
			} else if (subTag.nameIs("transform")) {
				logger.error("found obsolete position of 'transform'. It must be defined within a GeoUnit");
			} else if (subTag.nameIs("sensor")
					|| subTag.nameIs("motionsensor")) {
				logger.error("found obsolete position of 'motionsensor'. It must be defined within a GeoUnit");
			} else if (subTag.nameIs("mmcomp")
					|| subTag.nameIs("colldata")) {
				logger.error("found obsolete position of 'mmcomp'. It must be defined within a GeoUnit");
			} else {
				logger.error("invalid tag : {}", subTag.getName());
			}
		}
		return true;
	}

	// parse a list of coords
	private static void parseCoords(Tag tag, GeometryData geometry) {
		// no info needed from coord container-tag
		// moving onwards - parsing subtags aka single coordtags
		for (Tag coordTag : tag) {
			// A missing addto attribute passes null to addCoord.
			if (coordTag.nameIs("coord")) {
				VBCoordSys coord = ParserUtil.parseCoord(coordTag);
				
				String addTo = coordTag.getParameter("addto", null);
				geometry.addCoord(coord, addTo);
			} else {
				logger.error("unrecognized subtag : {}", coordTag);
			}

		}
	}

	// parse geounittag and add the geounit to the geometry
	private static final void parseGeoUnit(Tag tag, GeometryData geometry) {
		// The id defaults to "root". The root gets a null parent, while any other geounit defaults
		// its parent to "root", so <geounit id="arm"> becomes a child of root.
		String id = tag.getParameter("id", "root");
		String parent = null;
		if (!id.equals("root")) {
			parent = tag.getParameter("parent", "root");
		}

		GeoUnitData data = new GeoUnitData(id, parent);

		Tag transtag = tag.getSubtag("transform");
		if (transtag != null) {
			TransformData tdata = parseTransform(transtag, id);
			data.setTransform(tdata);
		} else {
			// This check ignores case but the parent check above does not. An id of "Root"
			// therefore gets parent "root" and also escapes this error.
			if (!id.equalsIgnoreCase("root")) {
				logger.error(
						"no transform on geounit : {}. Required on all but 'root'",
						id);
			}
		}

		// Only the mmcomp subtag is read here. A colldata subtag is skipped in the loop below and
		// never parsed.
		Tag mmtag = tag.getSubtag("mmcomp");
			
		if (mmtag != null) {
			CollisionData coll = parseMotionComponent(mmtag, id);
			data.setMMComp(coll);
			
			// An offset on the geounit replaces the offset from the mmcomp tag. The warning fires
			// only when both are set, and the override happens either way.
			String offset = tag.getParameter("offset", null);
            if (offset != null && coll.getOffset() != null)
				logger.warn(
						"'offset' on the geounit '{}' also specified directly on the mmcomp. The geounit overrides.",
						data.getID());
            if (offset != null)
                coll.setOffset(offset);
			
		} else {
			logger.debug(DebugController.NOTE, "no mmcomp found on geounit : {}", id);
		}

		// The mmcomp, colldata and transform subtags were handled above and are skipped here. Only
		// motionsensor is read, and any other name is ignored without a log entry.
		for (Iterator iterator = tag.createSubTagIterator(); iterator.hasNext();) {
			Tag subTag = (Tag) iterator.next();

			if (subTag.nameIs("mmcomp")
					|| subTag.nameIs("colldata")) {
				continue;
			} else if (subTag.nameIs("transform")) {
				continue;
			} else if (subTag.nameIs("motionsensor")) {
				SensorData sensor = parseMotionSensor(subTag, id);
				// parseMotionSensor returns null for a rejected sensor, which is then added to
				// neither the geounit nor the geometry.
				if (sensor != null) {
					data.addMotionSensor(sensor);
					geometry.addMotionSensor(sensor); // <= add to "geometry"
														// immediately
				}
			}
		}

		// The geounit is added after its sensors are already in the geometry.
		geometry.addGeoUnit(data);
	}



	// parses a motionsensor tag belonging to the geounit with the given id
	private static final SensorData parseMotionSensor(Tag subTag, String geoUnitId) {
		// Parses a sensor but returns null when the type is unsupported or a line sensor lacks a
		// direction. A missing id is logged and replaced with "sensor".
		String id = subTag.getParameter("id");
		if (id == null) {
			logger.error("no id specified");
			id = "sensor";
		}

        // The last present attribute wins: offset over hid over coordid over "transform". With
        // hid="h" and coordid="c" the result is "h".
        String coordId = subTag.getParameter("coordid", "transform");
        coordId = subTag.getParameter("hid", coordId);
        coordId = subTag.getParameter("offset", coordId);

        String strThreshold = subTag.getParameter("threshold");
		// The threshold is 0.1 unless the tag gives one.
		float treshold = 0.1f;
		if (strThreshold != null)
			treshold = ParserUtil.parseFloat(strThreshold);

		String type = subTag.getParameter("sensortype", "point");
		// The type attribute overrides sensortype, and the value is lowercased, so type="Line" is
		// accepted as "line".
		type = subTag.getParameter("type", type).toLowerCase();
		                                                                            
		String mId = geoUnitId;                 

		String strDir = subTag.getParameter("dir");
		Vector3f dir = null;
		if (strDir != null) {
			float[] position = ParserUtil.parseFloats(strDir);
			dir = new Vector3f(position);
		}

        String snapStr = subTag.getParameter("snap");
		boolean snap = false;
		if (snapStr != null)
            snap = ParserUtil.parseBoolean(snapStr);

		// Validation runs only after every attribute has been read. A point sensor that has a
		// direction is only warned about, and the direction is kept.
		if (!type.equals("line") && !type.equals("point")) {
			logger.error("parseMotionSensor: Unrecognized sensor geometry '{}' is not supported. Skipping sensor={}", type, id);
			return null;
		}
		if (type.equals("line") && (dir == null)) {
			logger.error("parseMotionSensor: Direction was missing for line sensor. Skipping sensor={}", id);
			return null;
		}
		if (type.equals("point") && (dir != null)) {
			logger.warn("parseMotionSensor: A direction was specified for a point sensor");
		}

		return new SensorData(id, coordId, treshold, type, mId, dir, snap);
	}

	/**
	 * The collision id defaults to the geounit id. Only bvh subtags are read, and others are
	 * ignored without a log entry.
	 */
	private static final CollisionData parseMotionComponent(Tag tag, String defaultid) {
		CollisionData template = null;

		String id = tag.getParameter("id", defaultid);
        String offset = tag.getParameter("offset",null);

		template = new CollisionData(id, offset);

		for (Iterator iterator = tag.createSubTagIterator(); iterator.hasNext();) {
			Tag subTag = (Tag) iterator.next();

			if (subTag.nameIs("bvh")) {
				BVHData bvh = parseBVH(subTag);
				template.addBVHData(bvh);
			}

		}

		return template;
	}

	private static final BVHData parseBVH(Tag tag) {
		BVHData template = null;

		// The index defaults to 0. A non-numeric index makes Integer.parseInt throw
		// NumberFormatException, which is not caught here.
		String strIndex = tag.getParameter("index", null);
		int index = 0;
		if (strIndex != null) {
			index = Integer.parseInt(strIndex);
		}

		String strCount = tag.getParameter("count");
		if (strCount != null) {
			logger.error("obsolete attribute 'count'. Used in 'old format' BVHs");
		}

        // Bounding volumes are kept in document order. A null from parseBV is added to the list as
        // it is.
        List L = new ArrayList();
		for (Iterator iterator = tag.createSubTagIterator(); iterator.hasNext();) {
			Tag subTag = (Tag) iterator.next();
			if (subTag.nameIs("OBB")) {
				BVData bv = parseBV(subTag);
				L.add(bv);
			} else if (subTag.nameIs("sphere")) {
				BVData bv = parseBV(subTag);
				L.add(bv);
			}
		} 

		template = new BVHData(index, L);

		// zoneindex is set on the built BVHData only when the attribute is present.
		String zoneindstr = tag.getParameter("zoneindex", null);
		if (zoneindstr != null) {
			int zone = ParserUtil.parseInt(zoneindstr);
			template.zoneindex = zone;
		}
		return template;
	}

	/**
	 * Returns null for an unknown tag name, an obb without extent, or a sphere without radius.
	 */
	private static final BVData parseBV(Tag tag) {
        BVData bv = new BVData();

		// bvtype: 1 = obb, 2 = sphere
		if (tag.nameIs("obb"))
			bv.bvtype = 1;
		else if (tag.nameIs("sphere"))
			bv.bvtype = 2;
		else {
			logger.error("unrecognized type of bounding volume : {}",
					tag.getName());
			return null;
		}

		String strId = tag.getParameter("id");
		String strParent = tag.getParameter("parent");
		// If id is present, id and parent are both taken as given. If neither is present, the
		// volume becomes "root" with a null parent. A parent without an id is logged, and id and
		// parent are left as they were.
		if (strId != null) {
			bv.id = strId;
			bv.parent = strParent;
		} else if (strParent == null) {
			bv.id = "root";
			bv.parent = null;
		} else {
			logger.error("parseBV: Encountered an unexpected error while parsing BVH");
		}

		// A missing position defaults to the origin.
		String strPosition = tag.getParameter("position", "(0,0,0)");
		float[] position = ParserUtil.parseFloats(strPosition);
		Vector3f pos = new Vector3f();
		pos.set(position);
		bv.T = pos;

		if (bv.isOBB()) {
			String strExtent = tag.getParameter("extent");
			if (strExtent == null) {
				logger.error("'extent' required but not found on an obb.");
				return null;
			}
			float[] extent = ParserUtil.parseFloats(strExtent);
			Vector3f ext = new Vector3f();
			ext.set(extent);
			bv.ext = ext;

			// A rotation is read as four floats in the order given. When it is missing, a new
			// Matrix3f is used instead after a warning.
			String strRotation = tag.getParameter("rotation");
			if (strRotation == null) {
				logger.warn("'rotation' required but not found.");
				bv.R = new Matrix3f();
			} else {
				float[] rotation = ParserUtil.parseFloats(strRotation);
				Rotation rot = new Rotation();
				rot.set(rotation[0], rotation[1], rotation[2], rotation[3]);
				bv.R = new Matrix3f();
				bv.R.set(rot);
			}
		}

		// A sphere still gets a new Matrix3f for R, so R is set for every volume that is returned.
		if (bv.isSphere()) {
			String strRadius = tag.getParameter("radius");
			if (strRadius == null) {
				logger.error("'radius' required but not found on a sphere.");
				return null;
			}
			bv.radius = ParserUtil.parseFloat(strRadius);
			bv.R = new Matrix3f();
		}
		return bv;
	}

	/**
	 * The type attribute overrides jointtype. initvalue and vector are set only when present, so
	 * JointData keeps its own values otherwise.
	 */
	private static final JointData parseJoint(Tag tag) {
		JointData joint = new JointData();

		String id = tag.getParameter("id", null);
		joint.id = id;

		String type = tag.getParameter("jointtype", null);
		type = tag.getParameter("type", type);
		joint.type = type;

		String init = tag.getParameter("initvalue");
		if (init != null) {
			joint.initvalue = ParserUtil.parseFloat(init);
		}

		String vector = tag.getParameter("vector", null);
		if (vector != null) {
			float[] values = ParserUtil.parseFloats(vector);
			joint.vector = new Vector3f(values);
		}

		return joint;
	}

	/**
	 * The transform takes the geounit id. visualoffset overrides offset, and only joint subtags
	 * are read, with others logged.
	 */
	private static final TransformData parseTransform(Tag tag, String guid) {
		TransformData transform = new TransformData();
		transform.id = guid;

		String hid = tag.getParameter("hid", true);
		transform.hid = hid;

		String offset = tag.getParameter("offset", null);
		offset = tag.getParameter("visualoffset", offset);
		transform.offset = offset;
		
		for (Tag subTag : tag) {
			if (subTag.nameIs("joint")) {
				JointData data = parseJoint(subTag);
				transform.addJointData(data);
			} else {
				logger.error("unrecognized subtag : {}", subTag.getName());
			}

		}

		return transform;
	}
}
