/*
 * Builds a GroupData from a group tag. It creates the id through ProtoId.Builder, warns about the
 * reserved id "all", and defaults a missing grouptype to "groupall". It then hands the group to
 * the generic component parser for state, cursor, extra data and measurements.
 */
package com.milaren.core.proto.reader;

import com.milaren.core.proto.GroupData;
import com.milaren.core.proto.ProtoId;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtoReaderGroup extends ProtoReaderGeneral {
	
	private static final Logger logger = LoggerFactory
			.getLogger("com.milaren.core.proto.reader.ProtoReaderGroup");

	private ProtoReaderGroup(){}

	static final GroupData parseGroup(Tag tag) {
		ProtoId id = new ProtoId.Builder(tag).build();
		GroupData comp = new GroupData(id);
		
		
		// 'all' is a reserved word
		if (comp.getID().equalsIgnoreCase("all")) {
			// The reserved id is only logged, and the group is still built and returned.
			logger.error("MODELERROR - Found a group with id='all', which is a reserved word. Change id to 'groupall' and restart.");
			}
		
		String grouptype = tag.getParameter("grouptype", null);
		// A missing grouptype always becomes "groupall". Only the log level differs: it is an
		// error unless the id is groupall or world, ignoring case.
		if (grouptype == null) {
			if (!comp.getID().equalsIgnoreCase("groupall") && !comp.getID().equalsIgnoreCase("world")) {
				logger.error("grouptype not specified on group '{}'. Setting grouptype to default 'groupall'", comp.getID());
				grouptype = "groupall";
			} else{
				logger.debug(DebugController.NOTE, "grouptype not specified on group '{}'. Assuming it is a 'world' type", comp.getID());
				grouptype = "groupall";
			}
		}
		comp.setGroupType(grouptype);
		
		// The generic parsing runs after the group type is set.
		ProtoReaderGenericComponent.parse(tag, comp);

		return comp;
	}
}
