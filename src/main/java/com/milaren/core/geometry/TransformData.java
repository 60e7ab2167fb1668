/*
 * Holder of one transform's settings: id, visual handle id, an offset string and an ordered
 * JointData list.
 */
package com.milaren.core.geometry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TransformData {
	
	public String id;
	
	public String hid;
	
	public String offset;
	
	private final List jointData;
	
	public TransformData() {
		// Inspect and clear
		id = null;
		hid = null;
		offset = null;
		jointData = new ArrayList();
	}
	
	public void addJointData(JointData data) {
		jointData.add(data);
	}
	
	/**
	 * Yields joints in the order they were added; Transform builds its joints from this.
	 */
	public Iterator getJointData() {
		return jointData.iterator();
	}

}
