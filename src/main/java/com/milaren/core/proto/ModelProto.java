/*
 * Base class for model objects. Each one has Proto type MODELOBJECT plus an int model subtype,
 * which gets a readable name from MODEL_NAMES when the object is built. toString returns a cached
 * "name:id" string. The constructors that set an id fill this string at once, the others fill it
 * lazily, and setProtoId refreshes it.
 */
package com.milaren.core.proto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class ModelProto extends Proto {
	private static final Logger logger = LoggerFactory.getLogger(ModelProto.class.getName());


	// MODELOBJECTS
	public static final int MODEL_UNKNOWN			= -1;
	public static final int MODEL_NOT_SET			= 0;
	public static final int MODEL_COMPONENT		= 1;
	public static final int MODEL_WORLD			= 2;
	public static final int MODEL_GROUP			= 3;
	public static final int MODEL_FEATURE			= 4;
	public static final int MODEL_VIEWPOINT		= 5;
	public static final int MODEL_VISUALDATA		= 6;
	public static final int MODEL_GEOMETRY		= 7;
	public static final int MODEL_STATESET		= 8;
	public static final int MODEL_STATE			= 9;
	public static final int MODEL_RULESYSTEMDATA	= 10;
	public static final int MODEL_DOMAIN			= 11;
	public static final int MODEL_CURSOR			= 12;
	public static final int MODEL_ZONE			= 13;
	public static final int MODEL_VISUALGEOMETRY	= 14;
	public static final int MODEL_COMPLETER		= 15;	// for Complete mesh, Smooth mesh etc
	public static final int MODEL_MEASUREMENT		= 16;

	public static final int MODEL_SYSTEM			= 17;
	public static final int MODEL_UNSPECIFIED		= 18;	// Will be used temporary if we interpret an object and don't now where to place yet
	
	/**
	 * Indexed by model type code: entry 0 is "not_set" and entry 18 is "unspecified", so this
	 * order must match the constants above.
	 */
	private static final String[] MODEL_NAMES = {
		"not_set",		"component",	"world",	"group",	"feature",
		"viewpoint",	"visual",		"geometry",	"stateset",	"state",
		"rulesystem",	"domain",		"cursor",	"zone",		"visualgeometry",
		"completer", "measurement", "system", "unspecified"
	};

	/**
	 * Codes outside 0..18, including MODEL_UNKNOWN (-1), log an error and return an error text.
	 * modeltype(2) returns "world".
	 */
	public static final String modeltype(int type) {
		if (type < 0 || type >= MODEL_NAMES.length) {
			logger.error("type of bounds : {}", type);
			return "Wrong model Proto Type";
		} else {
			String ret = MODEL_NAMES[type];
			return ret;
		}
	}

	final private int modelType;
	final private String modelObjectName;
	
	private String toStringName;
	
	
	public ModelProto(int type, String id) {
		// The id also serves as the name.
		this(type, id, id);
	}
	public ModelProto(int type, String id, String name) {
		this(new ProtoId.Builder(id).name(name).build(), type);
		setToStringName(id);
	}
	public ModelProto(int type) {
		// This uses Proto's dummy id, so toString later fills its cached text from that id.
		super(MODELOBJECT);
		modelType = type;
		modelObjectName = modeltype(modelType);
	}
	public ModelProto(ProtoId protoId, int modelType) {
		super(protoId, MODELOBJECT);
		this.modelType = modelType;
		modelObjectName = modeltype(modelType);
	}
	
	@Override
	public void setProtoId(ProtoId protoId) {
		super.setProtoId(protoId);
		// Keeps the cached toString text in step with the new id.
		setToStringName(protoId.getId());
	}

	private void setToStringName(String id) {
		// For a MODEL_COMPONENT with id "door" this gives the interned string "component:door".
		toStringName = String.format("%s:%s", modelObjectName, id).intern();
	}

	public int getModelObjectType() {
		return modelType;
	}
	public String getModelObjectName() {
		return modelObjectName;
	}

	@Override
	public String toString() {
		if (toStringName == null) {
			setToStringName(getID());
		}
		return toStringName;
	}
}
