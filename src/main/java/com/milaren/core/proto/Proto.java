/*
 * Base class of every proto: a ProtoId identity, an int type code with a name table, an optional
 * custom class and a constant value string. A static Datamgr shared by all protos serves
 * resolveRef, dataset file reads and the bounded resolve() loop. It must be set through setDatamgr
 * before those calls can do any work.
 */
package com.milaren.core.proto;

import com.milaren.core.Datamgr;
import com.milaren.core.api.StateValue;
import com.milaren.util.debug.DebugController;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Proto implements StateValue{

	private static final Logger logger = LoggerFactory.getLogger(Proto.class.getName());

	/**
	 * Static, so one manager is shared by every proto, and setDatamgr replaces it for all of them.
	 */
	private static Datamgr datamgr = null;
	private ProtoId protoId;
	
	private ProtoCustomClass protoCustomClass;
	private int type = NOT_SET;
	/**
	 * True while references are still unresolved. resolve() clears it on success or after too many
	 * attempts.
	 */
	public boolean refers = false;
	private static final int MAX_RESOLVE_TIMES = 5;	
	int resolveTimes = 0;
	List needs = null;

	// PROTOTYPES
	public static final int UNKNOWN		= -1;	
	public static final int NOT_SET		= 0;	// DO NOT USE always set 
	public static final int CONSTANT	= 1;
	public static final int LIST		= 2;
	public static final int TABLE		= 3;
	public static final int GRIDTABLE	= 4;
	public static final int DATASET		= 5;
	public static final int MODELOBJECT	= 10;
	public static final int GUIDATA	= 11;
	public static final int SYSTEM_SERVER	= 21;
	public static final int SYSTEM_GLOBAL	= 22;
	public static final int SYSTEM_CUSTOM	= 23;
	
	public static final int	MODEL_DESCRIPTION_DATA	= 24;
	public static final int VERSIONDATA = 25;


	public static final int PRODUCT_SELECTOR_DATA	= 26;
	public static final int LOCATION_DATA	= 27;
	public static final int XMLDATA	= 30;
	public static final int MESSAGES = 31;
	public static final int DOCUMENT = 32;
	public static final int SYSTEM_SERVICEBUS = 33;
	public static final int UNSPECIFIED	= 34;

	/**
	 * Indexed by type code: the 35 entries cover codes 0..34, with empty strings at codes that
	 * have no constant.
	 */
	private static final String[] PROTO_NAMES = {
		"not_set",	"constant", "list",		"table",	"multitable",
		"dataset",	"",			"",			"",			"",
		"model",	"gui",		"",			"",			"",
		"",			"",			"",			"",			"",
		"",			"system",	"global",	"custom",	"modeldescription",
		"version",	"productselector", "location", "", "",
		"xmldata",	"messages",	"document",	"servicebus",	"unspecified"
	};

	public static final String protoName(int type) {
		if ( type < 0 ||  type >= PROTO_NAMES.length) {
			logger.error("type of bounds : {}", type);
			return "Wrong Proto Type";
		} else {
			return PROTO_NAMES[type];
		}
	}
	public static void setDatamgr(Datamgr mydatamgr) {
		datamgr = mydatamgr;
	}

	public Proto(int type) {
		// For example, Proto(CONSTANT) gets "DummyProtoId(constant)" as both id and name.
		this("DummyProtoId(" + protoName(type) + ")", type);
	}
	public Proto(String id, int type) {
		this(id, id, type);
	}
	protected Proto(String id, String name, int type) {
		this.type = type;
		setData(id, name);
	}
	public Proto(ProtoId protoId, int type) {
		this.protoId = protoId;
		this.type = type;
	}
	public void setProtoId(ProtoId protoId) {
		this.protoId = protoId;
	}
	protected void setData(String id, String name) {
		protoId = new ProtoId.Builder(id).name(name).build();
	}
    @Override
	public final String getID() {
		return protoId.getId();
	}
	@Override
	public final String getName() {
		return protoId.getName();
	}
	@Override
	public final String getDescription() {
		return protoId.getDescription();
	}
	public int getType() {
		// A NOT_SET type is logged but still returned.
		if (type == NOT_SET) {
			logger.error("called with a NOT_SET");
		}
		return type;
	}
	@Override
	public int hashCode() {
		// The hash comes from toString(), so subclasses that override toString also change it.
		return toString().hashCode();
	}
	@Override
	public String toString() {
		return protoName(type) + ":" + protoId.getId();
	}
				
	public void setCustomClass(ProtoCustomClass customClass) {
		protoCustomClass = customClass;
	}
	public Object getCustomInstance() {
		// setCustomClass must have been called first, because protoCustomClass is dereferenced.
		return protoCustomClass.getCustomInstance();
	}
	public String getCustomClassName() {
		return protoCustomClass.getCustomClassName();
	}

	protected static Proto resolveRef(String name) {
		if (datamgr == null) {
			logger.error("No datamanager found");
			return null;
		} else {
			return datamgr.getProto(name);
		}
	}
	protected boolean readDatasetFromFile() {
		// Only datasets may be read this way, and the shared datamgr must be set, since it is
		// called without a null check.
		if (getType() != Proto.DATASET) {
			logger.error("Called on a non-dataset proto : {}" , this);
			return false;
		} else {
			return datamgr.readDatasetFile((ProtoDataset)this);
		}
	}
	protected boolean resolveMe() {
		logger.trace(DebugController.MARK,"resolveMe of ProtoClass called for type {}", protoId.getName());
		// Returning true means nothing is left to resolve. A false result keeps refers set, so a
		// later resolve() tries again.
		return true;
	}
	public final boolean resolve() {
		if (refers == false) {
			return true;	// we have been resolved
		}
		// The count is checked before it is raised: calls one to six run resolveMe (the count goes
		// from 0..5 to 1..6). The seventh call sees 6 > 5, gives up and reports success.
		if (resolveTimes > MAX_RESOLVE_TIMES) {
			refers = false;
			logger.error( "CALLED TOO MANY TIMES on : {}", protoId.getName());
			return true;
		}
		// Without a datamgr nothing is tried or counted, and false is returned. An exception
		// counts as an attempt and leaves refers unchanged.
		if (datamgr != null) { 
			try {
				resolveTimes++;
				refers = !resolveMe();
			} catch (Exception e) {
				logger.error("could not resolve yet on " + getName(), e);
			}
		}
		return (refers == false);
	}

	private String value = null;
	public void setDataValue(String data) {
		value = data;
	}
	public String getConstantValue() {
		if (type != CONSTANT) {
			// For other types the error is logged, but the stored value is still returned.
			logger.error("getConstantValue called for a non-simpledata type");
		}
		return value;
	}
}
