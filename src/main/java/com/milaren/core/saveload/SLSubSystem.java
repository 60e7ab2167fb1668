/*
 * Holds a group of saved components with the ids of its subsystem root and owner. toTag writes
 * both ids as attributes on a subsystem tag and nests each component's tag inside it, which is the
 * layout SLReader walks back into this class.
 */
package com.milaren.core.saveload;

import com.milaren.reader.Tag;

import java.util.Collection;

public class SLSubSystem implements SLData {

	public static final String TAG_SUBSYSTEM = "subsystem";
	public static final String ATT_SUBSYSTEM_ROOT = "subsystemrootid";
	public static final String ATT_SUBSYSTEM_OWNER = "subsystemownerid";

	private final Collection<SLComponent> slComponents;
	private final String subSystemRootID;
	private final String subSystemOwnerID;

	public SLSubSystem(Collection<SLComponent> slComponents, String subSystemRootID, String subSystemOwnerID) {
		this.slComponents = slComponents;
		this.subSystemRootID = subSystemRootID;
		this.subSystemOwnerID = subSystemOwnerID;
	}

	public Collection<SLComponent> getComponents() {
		return slComponents;
	}

	public String getSubSystemRootID() {
		return subSystemRootID;
	}

	/**
	 * Returns the owner id, the same value getSubSystemOwnerID gives.
	 */
	public String getSubSystemID() {
		return subSystemOwnerID;
	}

	public String getSubSystemOwnerID() {
		return subSystemOwnerID;
	}

	@Override
	public Tag toTag() {
		Tag result = Tag.createTag(TAG_SUBSYSTEM);
		result.setParameter(ATT_SUBSYSTEM_ROOT, subSystemRootID);
		result.setParameter(ATT_SUBSYSTEM_OWNER, subSystemOwnerID);
		// Components are written in the collection's iteration order; a HashSet from SLReader
		// gives no fixed order.
		for (SLComponent each : slComponents) {
			result.addSubTag(each.toTag());
		}
		return result;
	}

}
