/*
 * Turns one named attribute of a Connection into a list of strings for script output. getAttribute
 * resolves the requested key through the inherited findCommandType against ALL_ATTRIBUTES, then
 * switches on the resulting code to read the matching field from the connection. Every handled key
 * adds exactly one string, and an unknown key is logged and yields an empty list.
 */
package com.milaren.script.statement;

import com.milaren.core.connection.Connection;
import com.milaren.util.Selectable;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputConnectionAttribute extends OutputAttribute {

	private static final Logger logger = LoggerFactory.getLogger(OutputConnectionAttribute.class.getName());

	
	// command types ---------------------
	private static final int PARENT= 0;
	/**
	 * Each constant, starting with PARENT at 0, equals the row index of its key in ALL_ATTRIBUTES,
	 * and the switch relies on that pairing, so a row added or moved there needs its constant
	 * changed too.
	 */
	private static final int CHILD= 1;
	private static final int MASTERROLE= 2;
	private static final int SLAVEROLE= 3;
	private static final int MASTERPLUG= 4;
	private static final int SLAVEPLUG= 5;
	private static final int TYPE= 6;
	private static final int STATUS= 7;
	private static final int READY= 8;
	private static final int ISVISUAL= 9;
	private static final int ISGEOMETRIC= 10;
	
	// --- end command types ---------------


	private static final String[][] ALL_ATTRIBUTES= {
		{"parent","Parent component"},
		{"Child","Child component"},
		{"Masterrole","Role (Master->Slave)"},
		{"Slaverole","Role (Slave->Master"},
		{"Masterplug","Master plug"},
		{"Slaveplug","Slave plug"},
		{"Type","Connection Type"},
		{"Status","Status"},
		{"Is ready","Is ready"},
		{"Is visual","Is visual"},
		{"Is geometric","Is geometric"},
		};

	public String[][] getAllAttributes(){ return ALL_ATTRIBUTES; }

	
	public List<String> getAttribute(String attribute, Object obj){
		List<String> result= new ArrayList<String>();
		// The cast comes before the null check: a null obj casts without error and is caught below
		// with an empty list, while an object of another type throws ClassCastException here.
		Connection conn= (Connection)obj;
	  
		if (conn == null) {
			logger.error("conn is null");
			return result;
		}
		
		switch(findCommandType(attribute,ALL_ATTRIBUTES)){
		case PARENT:
			result.add(conn.getParent().getID());
			break;
		case CHILD:
			result.add(conn.getChild().getID());
			break;
		case MASTERROLE:
			result.add(conn.getParentVar().getID());
			break;
		case SLAVEROLE:
			// This is the only role that is null-checked; a connection without a child variable
			// reports the fixed text "Default parent" instead of an ID.
			Selectable childvar= conn.getChildVar();
			if (childvar != null)
				result.add(childvar.getID());
			else
				result.add("Default parent");
			break;
		case MASTERPLUG:
			result.add(conn.getMasterPlug().getID());
			break;
		case SLAVEPLUG:
			result.add(conn.getSlavePlug().getID());
			break;
		case TYPE:
			result.add(conn.getConnectionType().toString());
			break;
		case STATUS:
			// The numeric status is turned into text by the static Connection.CONNECTIONSTATUS
			// lookup.
			result.add(Connection.CONNECTIONSTATUS(conn.getStatus()));
			break;
		case READY:
			result.add(Boolean.toString(conn.isReady()));
			break;
		case ISVISUAL:
			result.add(Boolean.toString(conn.isGeometric()));
			break;
		case ISGEOMETRIC:
			result.add(Boolean.toString(conn.isMobilityFixed()));
			break;
		default:
			logger.error("Command not implemented: {}",attribute);
		}
		return result;
	}
}
