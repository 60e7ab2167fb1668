package com.milaren.core.geometry;

import com.milaren.core.proto.ModelProto;
import com.milaren.motion.templates.SensorData;
import com.milaren.util.CollectionInitializer;
import com.milaren.util.geometry.VBCoordSys;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeometryData extends ModelProto {

	private static final Logger logger = LoggerFactory.getLogger(GeometryData.class);

	/**
	 * Shared instance whose collections stay the immutable empty ones unless something is added to
	 * it.
	 */
	public static final GeometryData DEFAULT = new GeometryData();

	public static final String DEFAULT_OFFSET = "default";

	/**
	 * Offset vector of this geometry; only accepted with three components.
	 */
	public float [] offset = null;

	/**
	 * sensors associated with this Geometry.
	 * everything will be empty unless the sensors are added.
	 */
	private List<SensorData> sensors;

	private Map<String,GeoUnitData> geounits;

	private Map<String,CoordWrapper> coords;

	/**
	 * All three collections start as immutable empty collections. Every add goes through
	 * CollectionInitializer.newIfEmpty before writing to them.
	 */
	public GeometryData() {
		super( 7, "DummyGeometryId");
		sensors = Collections.emptyList();
		geounits = Collections.emptyMap();
		coords = Collections.emptyMap();
	}

	/*-* Accessor methods *-*/

	public Iterable<SensorData> getSensors() {
		return sensors;
	}

	/**
	 * A sensor whose mID has no registered geounit gets a new GeoUnitData under that id. The
	 * sensor is then reachable both from its geounit and from the flat list. The list does not
	 * reject duplicates.
	 */
	public void addMotionSensor(SensorData sensor) {
		// First check if this sensor is on an unregistered component
		GeoUnitData geounit = getGeoUnit(sensor.mID);
		if(geounit == null) {
			geounit = new GeoUnitData(sensor.mID, null);
			addGeoUnit(geounit);
		}
		geounit.addMotionSensor(sensor);

		sensors = CollectionInitializer.newIfEmpty(sensors);
		sensors.add(sensor);
	}

	/**
	 * Only a non-null array of exactly three components is kept, and it is stored by reference.
	 * Anything else is logged and leaves the previous offset in place.
	 */
	public void setOffset(float [] f) {
		if ((f != null) && (f.length == 3)) {
			offset = f;
		} else {
			GeometryData.logger.error("wrong vector : {}", Arrays.toString(f));
		}
	}

	/**
	 * Adds a coordinate system to GeometryData
	 * @param coord coordinate system to add
	 * @param relative reference the coordinate system is relative to, or null
	 */
	public void addCoord(VBCoordSys coord, String relative) {
		CoordWrapper wrapper = new CoordWrapper(coord, relative);

		coords = CollectionInitializer.newIfEmpty(coords);
		// A coordinate system with an existing id replaces the earlier wrapper.
		coords.put(coord.getID(), wrapper);

		// Once set, refers is never cleared here, so resolveMe keeps resolving the wrappers.
		if(relative != null) refers = true;
	}

	/**
	 * Returns a coordinate system with the specified id name if present.
	 * @param coordID name of the coordinate system
	 * @return the coordinate system
	 */
	public VBCoordSys getCoord(String coordID) {
		// An unknown id returns null.
		CoordWrapper coord = coords.get( coordID );
		if(coord == null) return null;
		return coord.coord;
	}

	public void addGeoUnit(GeoUnitData geounit) {
		geounits = CollectionInitializer.newIfEmpty(geounits);
		// A geounit with an existing id replaces the earlier one.
		geounits.put(geounit.getID(), geounit);
	}

	public GeoUnitData getGeoUnit(String id) { return geounits.get(id); }

	public Collection<GeoUnitData> getGeoUnits() { return geounits.values(); }

	@Override
	public boolean resolveMe() {

		// Skips resolution when no coordinate system was added with a relative reference.
		if(!refers) return true; // nothing to resolve

		// Resolve all holders
		for(CoordWrapper coord:coords.values())
			if(coord.refers) coord.resolve(coords);

		return true;
	}

	/**
	 * Local data wins: template geounits and coordinates whose id already exists are skipped.
	 * Geounits are copied before sensors, so the template sensors find an existing geounit instead
	 * of creating one. Geounit objects are shared with the template.
	 */
	public void addTemplate(GeometryData common) {
		// Add CollData and ColliderData from the template.
		for(GeoUnitData each: common.geounits.values()) {
			if(geounits.containsKey(each.getID())) {
				// FIXME overriding an existing geounit is not supported; the local one is kept.
				logger.warn("overriding colldatas not fully implemented : {}", each.getID());
				continue;
			}
			this.addGeoUnit(each);
		}

		// Add coordinates
		for(Map.Entry<String,CoordWrapper> entry: common.coords.entrySet()) {
			String key = entry.getKey();
			if(coords.containsKey(key)) {
				logger.warn("coordinates '{}' already defined locally on {}. Ignoring template data.", key, this);
				continue;
			}
			CoordWrapper wrapper = entry.getValue();
			// Passing addToRef on sets refers again when it is non-null.
			this.addCoord(wrapper.coord, wrapper.addToRef);
		}

		// Add motion sensors. They will provide their own geounit.
		for(SensorData each: common.sensors)
			this.addMotionSensor(each);// add the template's motion sensors

	}

}
