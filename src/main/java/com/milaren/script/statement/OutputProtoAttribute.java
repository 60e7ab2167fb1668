/*
 * Reports one named attribute of a ComponentType as a single-string list for script output, using
 * the inherited findCommandType over ALL_ATTRIBUTES to choose the field; an unknown key is logged
 * and yields an empty list.
 */
package com.milaren.script.statement;

import com.milaren.core.proto.ComponentType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputProtoAttribute extends OutputAttribute {
	
	private static final Logger logger = LoggerFactory.getLogger(OutputProtoAttribute.class.getName());

	
	
	// command types ---------------------
	private static final int GETID= 0;
	/**
	 * Like GETID at 0, each constant is the row index of its key in ALL_ATTRIBUTES, so the two
	 * must stay in the same order.
	 */
	private static final int GETTOA= 1;
	private static final int GETDESCRIPTION= 2;
	private static final int GETNAME= 3;
	private static final int GETCLASS= 4;
	// --- end command types ---------------


	private static final String[][] ALL_ATTRIBUTES= {
		{"ID","ID"},
		{"Type of actor","Type of actor"},
		{"Description","Description"},
		{"Name","Name"},
		{"Class","Class"},
		};
	
	public String[][] getAllAttributes(){ return ALL_ATTRIBUTES; }
	
	
	public List<String> getAttribute(String attribute, Object obj) {
		List<String> result= new ArrayList<String>();

		ComponentType proto= (ComponentType)obj;

		
		// extract attribute out of obj
		switch(findCommandType(attribute,ALL_ATTRIBUTES)){
		case GETID:
			result.add(proto.getID());
			break;
		case GETTOA:
			result.add(proto.getTypeOfActor());
			break;
		case GETDESCRIPTION:
			// Only the description is passed through the inherited removeTabs before being added;
			// the other fields are reported as returned.
			result.add(removeTabs(proto.getDescription()));
			break;
		case GETNAME:
			result.add(proto.getName());
			break;
		case GETCLASS:
			result.add(proto.getClassTypeAsString());
			break;
		default:
			logger.error("Command not implemented: {}",attribute);
		}
		return result;
	}
	
}
