/*
 * Reads the system section of a model file. parseDataset builds a SystemData bound to this reader,
 * and parseTag handles single tags by name. Global, systemdata, servicebus and server tags have
 * their own handlers, and other names go to the parent reader. The server tag is passed to a
 * separate reader created from its class name, and a placeholder proto is returned when that
 * reader cannot be created. Field sets in systemdata hold fields whose optional domain is parsed
 * by the state reader.
 */
package com.milaren.core.proto.reader;

import com.milaren.core.proto.CustomSystemData;
import com.milaren.core.proto.DomainData;
import com.milaren.core.proto.GlobalSystemData;
import com.milaren.core.proto.Proto;
import com.milaren.core.proto.ProtoDataset;
import com.milaren.core.proto.ServicebusData;
import com.milaren.core.proto.SystemData;
import com.milaren.reader.ParserUtil;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the parser for the new custom data fields, as well as
 * the global data tag and the server data-tag.
 */
 public class ProtoReaderSystem extends ProtoReader {
	
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.proto.reader.ProtoReaderSystem");

	
	private static final String LANGUAGE_ATTR 			= "lang";
	private static final String CONFIG_EXT_ATTR 		= "config_extension";
	

	private static final String GLOBAL_TAG 		= "global";	
	private static final String SERVER_TAG 		= "server";
	private static final String SYSTEM_TAG 		= "system";	
	private static final String SYSTEMDATA_TAG	= "systemdata";
	private static final String SERVICEBUS_TAG	= "servicebus";

	/**
	 * Fully qualified class name passed to createProtoReader for the server part; a null result
	 * from that call is handled in parseServer.
	 */
	private static final String PRNAME_SERVER	= "com.milaren.vbis.client.proto.ProtoReaderSystemServer";
	
	
	// Constructor
	
	public ProtoReaderSystem() {
		
	}
	

	@Override
	public ProtoDataset parseDataset(Tag tag) {
		// Only a system tag is built here; any other name is logged as a warning and left to the
		// parent implementation.
		if (tag.nameIs("system")) return parseSystem(tag);
		else {
			logger.warn("didn't recognize Tag : {}",tag.getName());
			return super.parseDataset(tag);
		}
	}
	
	private final SystemData parseSystem(Tag tag) {
		// The new dataset holds this reader, and the tag's own name is passed as the proto kind,
		// in the way parseZone passes zone.
		SystemData sys = new SystemData(this);
		parseProto(sys,tag,tag.getName());
		parseDataset(sys,tag);
		return sys;
	}
		
	@Override
	public Proto parseTag (Tag t) {
		if (t.nameIs(GLOBAL_TAG)) return parseGlobalTag(t);
		else if (t.nameIs(SERVER_TAG)) return parseServer(t);
		else if (t.nameIs(SYSTEMDATA_TAG)) return parseSystemDataTag(t);
		else if (t.nameIs(SERVICEBUS_TAG)) return parseServicebusTag(t);
		else return super.parseTag(t);
	}
	
	// parse servicebus data
	private Proto parseServicebusTag(Tag t) {
		return new ServicebusData.Builder(t).build();
	}



	// PARSE THE GLOBAL DATA ---------------------
	
	// <global id="global" lang="en" config_extension="3dc">
	private GlobalSystemData parseGlobalTag(Tag t) {
		// The id comes from the tag name, not from an id attribute; a missing lang defaults to en
		// and a missing config_extension to 3dc.
		String id = t.getName();
		String lang = t.getParameter(LANGUAGE_ATTR,"en");
		String extension = t.getParameter(CONFIG_EXT_ATTR,"3dc");
		return new GlobalSystemData(id,lang,extension);
	}
	
	private CustomSystemData parseSystemDataTag(Tag tag) {
		CustomSystemData data = new CustomSystemData();
		// Only fieldset subtags are read; other subtags are skipped without a log message, unlike
		// the unknown subtags in parseFieldSet.
		for (Iterator<Tag> iterator = tag.createSubTagIterator();iterator.hasNext();) {
			Tag subTag = iterator.next();
			if (subTag.nameIs("fieldset")) {
				CustomSystemData.FieldSetData set = parseFieldSet(subTag);
				data.addFieldSet(set);
			}
		}
		return data;
	}
	private CustomSystemData.FieldSetData parseFieldSet(Tag tag) {
		// A set without an id becomes defaultset; saved and fieldtype are applied only when
		// present, so otherwise the FieldSetData defaults stay.
		String id = tag.getParameter("id","defaultset");
		CustomSystemData.FieldSetData data = new CustomSystemData.FieldSetData(id);
				
		String saved = tag.getParameter("saved");
		
		if (saved != null) data.setSaveField(ParserUtil.parseBoolean(saved));
		String type = tag.getParameter("fieldtype");
		if (type != null) {
			data.setFieldtype(type);
		}
		for (Iterator<Tag> iterator = tag.createSubTagIterator();iterator.hasNext();) {
			Tag subTag = iterator.next();
			// field tag
			if (subTag.nameIs("field") == true) {
				String fieldid = subTag.getParameter("id",true);
				CustomSystemData.FieldData field = new CustomSystemData.FieldData(fieldid);
				// defaultvalue and required are optional, and the domain subtag is read only when
				// present, so a field may carry no domain.
				String defaultvalue = subTag.getParameter("defaultvalue");
				if (defaultvalue != null) field.setDefault(defaultvalue);
				String required = subTag.getParameter("required");
				if (required != null) field.setRequired(ParserUtil.parseBoolean(required));
				Tag domtag = subTag.getSubtag("domain");
				if (domtag != null) {
					new ProtoReaderState();
					DomainData domain = ProtoReaderState.parseDomain(domtag);
					field.setDomain(domain);
					
				}
				data.addField(field);
			} else {
				logger.error("unrecognized subtag in 'fieldset' : {}",subTag.getName() );
			}
			
		}
		return data;
	}
	
	
	// PARSE THE SERVER DATA ------------------
	
	private final Proto parseServer(Tag tag) {

		ProtoReader serverReader = createProtoReader(PRNAME_SERVER,false);
		// A null reader means the server reader class could not be created; the server part is
		// then skipped and a placeholder proto named dummy is returned instead of failing.
		if (serverReader == null ) {
			logger.debug(DebugController.NOTE,"Reader of the server-connector not found. Disregarding server part of the system setup.");
			return new Proto("dummy",34);
		}
		else {
			// The whole server tag, not only its children, is handed to the external reader's
			// parseTag.
			return serverReader.parseTag(tag);
		}
	}

}
