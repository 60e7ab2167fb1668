/*
 * World component data: the single world group, the insert cursor, system data, measurement planes
 * and a collision flag. getParam reads named constants from the component's extra dataset. Cursors
 * other than insert cursors are passed on to the superclass.
 */
package com.milaren.core.proto;

import com.milaren.core.api.Dataset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldData extends GenericComponentData {

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.proto.WorldData");

	private GroupData worldgroupdata = null;
	private CursorData insertcursor = null;
	private SystemData systemdata = null;
	private MeasurementPlanesData measurementPlanes;
	/**
	 * Defaults to true.
	 */
	private boolean collision = true;

	public WorldData(ProtoId id) {
		super(id, 2);
	}

	public void setCollision(boolean flag) {
		collision = flag;
	}

	public boolean getCollision() {
		return collision;
	}

	/**
	 * Returns null when no extra dataset exists or the constant is not defined.
	 */
	public String getParam(String id) {
		Dataset extraData = getExtraData();
		if (extraData == null) {
			return null;
		}
		if (!extraData.existConstant(id)) {
			return null;
		}
		return extraData.getConstantValue(id);
	}

	/**
	 * Only groups of type 1 are kept; a second one replaces the first and logs an error, and
	 * groups of any other type are logged and dropped.
	 */
	public void addGroup(GroupData group) {
		if (group.getGrouptype() == 1) {
			if (worldgroupdata != null) {
				logger.error("There can be only ONE group of type 'world' - multiple specified");
			}
			worldgroupdata = group;
		} else {
			logger.error("Presently only understands groupall!");
		}
	}

	public GroupData getWorldGroupData() {
		return worldgroupdata;
	}

	/**
	 * INSERT cursors are stored here; every other cursor type goes to the superclass.
	 */
	@Override
	public void setCursorData(CursorData cur) {
		if (cur.getCursorType() == CursorData.CursorType.INSERT) {
			insertcursor = cur;
		} else {
			super.setCursorData(cur);
		}
	}

	public CursorData getInsertCursor() {
		return insertcursor;
	}

	void setSystem(SystemData system) {
		this.systemdata = system;
	}

	public SystemData getSystem() {
		return systemdata;
	}

	/**
	 * System component data, created with its own type number (17).
	 */
	public static class SystemData extends GenericComponentData {

		public SystemData(ProtoId id) {
			super(id, 17);
		}
	}

	public void setMeasurementPlanesData(MeasurementPlanesData planes) {
		measurementPlanes = planes;
	}

	public MeasurementPlanesData getMeasurementPlanesData() {
		return measurementPlanes;
	}
}
