package com.milaren.core.proto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container for group information
 */
public class GroupData extends GenericComponentData {
	
	private static final Logger logger = LoggerFactory.getLogger(GroupData.class);

	/**
	 * selects all objects in the model
	 */
	public static final int GROUP_WORLD = 1;
	
	private int grouptype = GROUP_WORLD;
	
	
	public int getGrouptype() {
		return grouptype;
	}

	public void setGroupType(String type){
		// Case-sensitive. Any other value, including "GroupAll", leaves the current type unchanged
		// and only logs.
		if (type.equals("groupall")){
			grouptype=GROUP_WORLD;
		}
		else
			logger.error("Presently only understands groupall!");
	}
	
	/**
	 * Create a new group with given id
	 * @param protoId
	 */
	public GroupData(ProtoId protoId) {
		super(protoId, 3);
	}
	
	/**
	 * Create a new group with given id
	 * @param id
	 */
	public GroupData(String id) {
		this(new ProtoId.Builder(id).build());
	}

}
