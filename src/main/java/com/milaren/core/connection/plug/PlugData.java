/*
 * Holds the fixed settings of one plug, read from a parsed tag by the nested Builder. These are
 * gender, plug type, geometry unit, friend types, offset, sensor and visual ids, with handle and
 * priority kept in the base class. The Builder fills every field in its constructor and falls back
 * to defaults for missing parameters. build() only logs model errors before passing itself to the
 * private constructor, so an odd combination is still built.
 */
package com.milaren.core.connection.plug;

import com.milaren.core.proto.ProtoId;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.StateConstants;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The data representation of a plug.
 */
public class PlugData extends StateData {
	private static final Logger logger = LoggerFactory.getLogger(PlugData.class.getPackage().getName()+".PlugData");

	private final Plug.Gender gender;
	private final String type; 
	private final String geoUnitId; 
	private final List<String> friends;
	private final String offsetId;
	private final String sensorId;
	private final String visualId;

	/**
	 * Handle and priority are stored through the base class setters, not as fields here.
	 */
	private PlugData(Builder b) {
	    super(b.protoId,StateConstants.ElementType.ET_PLUG);
	    super.setHandle(b.hid);
	    super.setPriority(b.priority);
	    this.gender = b.gender;
	    this.type = b.type;
	    this.geoUnitId = b.geoUnitId;
	    this.friends = b.friends;
	    this.offsetId = b.offsetId;
	    this.sensorId = b.sensorId;
	    this.visualId = b.visualId;
	}

	public String getSensorID() { return sensorId; }
	public String getGeoUnitId() { return geoUnitId; }
	
	public String getOffset() { return offsetId; }

	Plug.Gender getGender() { return gender; }

	String getPlugType() { return type; }
	public String getVisualID() { return visualId; }

	/**
	 * @return the friends
	 */
	public List<String> getFriends() { return friends; }

	public static class Builder implements com.milaren.util.Builder<PlugData> {
	    private static final String DEFAULT_TYPE = "standard";
	    private static final String DEFAULT_GID = "root";
	    private static final String DEFAULT_HID = "transform";
	    private static final String DEFAULT_OFFSETID_FOR_DEFAULT_HID = "default";
	    
	    private final ProtoId protoId;
	    private final Plug.Gender gender;
	    private final String type; 
	    private final String geoUnitId;
	    private final String hid;
	    private final String offsetId;
	    private final String sensorId;
	    private final String visualId;
	    private final int priority;
	    private final List<String> friends;

	    public Builder(Tag tag) {
		this.protoId = new ProtoId.Builder(tag).build();
		// Calls valueOf, so it throws if a plain plug tag has no known gender; the empty default
		// matches no constant.
		this.gender=parseGender(tag);
		this.type = tag.getParameter("type",DEFAULT_TYPE);
		this.geoUnitId = tag.getParameter("geounitid",DEFAULT_GID);
		this.hid = tag.getParameter("hid",DEFAULT_HID);
		// A priority that is not a whole number makes parseInt throw.
		this.priority = Integer.parseInt(tag.getParameter("priority","0"));
		// By default the friend list holds only the plug's own type, so two plugs of one type
		// accept each other.
		this.friends=parseFriends(tag,type);
		// Must run after hid is set, because parseOffset reads it.
		this.offsetId = parseOffset(tag);
		this.sensorId = parseSensor(tag);
		this.visualId = tag.getParameter("visualid");
	    }

	    private String parseSensor(Tag tag) {
		// A sensorref subtag wins; the deprecated sid parameter is read only when no such subtag
		// exists.
		Tag sensorTag = tag.getSubtag("sensorref");
		if(sensorTag != null)
		    return sensorTag.getParameter("id");
		String sid = tag.getParameter("sid");
		if(sid!=null) logger.warn(DebugController.DEPRECATED, "Obsolete use of sid parameter. Please use sensorref subtag instead: {}",protoId.getId());
		return sid;
	    }

	    private String parseOffset(Tag tag) {
		String offset = tag.getParameter("offset");
		// With no offset and the default hid "transform", this yields "default". With any other
		// hid it yields null, which createPlug logs as an error.
		boolean useDefaultOffset = (offset==null) && hid.equals(DEFAULT_HID);
		return (useDefaultOffset)?DEFAULT_OFFSETID_FOR_DEFAULT_HID:offset;
	    }

	    private List<String> parseFriends(Tag tag, String defaultFriend) {
		Tag listTag = tag.getSubtag("list");
		if(listTag != null){
		    // Only a list subtag whose id is "friends" counts; any other list falls back to the
		    // default friend.
		    String friendId = listTag.getParameter("id");
		    if("friends".equals(friendId))
			return parseList(listTag);
		}
		return Arrays.asList(defaultFriend);
	    }

	    private Plug.Gender parseGender(Tag tag){
		String genderParam=tag.getParameter("gender","").toUpperCase();
		// A tag named mplug, fplug, hplug, wplug or float sets the gender by its name, overriding
		// any gender parameter.
		if(!tag.nameIs("plug")) {
		    if(tag.getName().equals("mplug")) genderParam = "MALE";
		    else if(tag.getName().equals("fplug")) genderParam = "FEMALE";
		    else if(tag.getName().equals("hplug")) genderParam = "BOTH";
		    else if(tag.getName().equals("wplug")) genderParam = "GAIA";
		    else if(tag.getName().equals("float")) genderParam = "FLOAT";
		}
		return Plug.Gender.valueOf(genderParam);

	    }

	    private List<String> parseList(Tag tag) {
		// Each child tag's content becomes one friend type, kept in order.
		List<String> result = new ArrayList<>(tag.getNumberTags());
		for (Tag each : tag) {
		    result.add(each.getContent());
		}
		return  result;
	    }

	    /**
	     * {@inheritDoc}
	     */
	    @Override
	    public PlugData build() {
		validate();
		return new PlugData(this);
	    }
	    private void validate() {
		// Only logs: a male or both plug placed on a geometry unit other than root is still built.
		if(!geoUnitId.equals(DEFAULT_GID)){
		    if(gender == Plug.Gender.MALE){
			logger.error(DebugController.MODEL, "A male plug cannot be placed dynamically using geounitid: {}", protoId.getId());
		    } else if(gender == Plug.Gender.BOTH){
			logger.error(DebugController.MODEL, "A both plug cannot be placed dynamically using geounitid: {}. Use female or float plug instead.", protoId.getId());
		    }
		}
		    
	    }
	}
}
