/*
 * Describes a handle: how its node is found (findbyType), what kind of handle it is (handletype),
 * plus field details, path, coordinate system and static field values. Handles form a tree:
 * addFieldHandle and addSubHandle store children in maps keyed by child id, force the child's find
 * type to stINTERNALFIELD or stSUBID, and point the child back at this handle. getAbsoluteID then
 * walks those parent links to build a dotted id. Text forms of the find and handle types map to
 * numeric codes by position in the types and HANDLETYPE_NAMES arrays, so each array's order must
 * match its constants.
 */
package com.milaren.core.proto;

import com.milaren.util.CollectionInitializer;
import com.milaren.util.geometry.VBCoordSys;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandleData extends Proto {
	
	private static final Logger logger = LoggerFactory.getLogger(HandleData.class);
	
	public static final String NOT_SET="NOT_SET";
	
	/**
	 * Stays NOT_SET until setNodeType is called.
	 */
	private String nodeType = NOT_SET;  // node
	
	/**
	 * Codes for findbyType; each code from stID to stSUBID equals the index of its name in types,
	 * which setFindbyType(String) relies on.
	 */
	public final static byte stNOT_SET=-1;
	public final static byte stID = 0;
	public final static byte stPATH = 1;
	
	/** do not use findbyType==stLEVEL */
	@Deprecated
	public final static byte stLEVEL = 2;
	
	/** do not use findbyType==stLEAF */
	@Deprecated
	public final static byte stLEAF = 3;
	
	public final static byte stCREATE = 4; // creates a new node.
	public final static byte stINTERNALFIELD = 5;
	public final static byte stSPECIAL = 6;
	public final static byte stSUBID = 7;
	
	public HandleData() {
		super(6);
	}
	
	public HandleData(String id) {
		super(id, 6);
	}
	
	/** Text-translation of commands */
	private static final String[] types = new String[] { 
		"id",
		"path",
		"level",
		"leaf",
		"create",
		"field",
		"special",
		"subid"
	};
	/**
	 * Defaults to stPATH, so a handle that never sets a find type is located by path.
	 */
	private byte findbyType = stPATH;
	
	public byte getFindbyType() {
		return findbyType;
	}

	public void setFindbyType(byte type) {
	
		findbyType = type;
	}
	
	/**
	 * Case-insensitive search of types; the matching index becomes the code, e.g. "Field" gives
	 * stINTERNALFIELD (5). An unknown or null string leaves findbyType unchanged and logs nothing.
	 */
	public void setFindbyType(String typestr){
		for (byte i=0;i<types.length;i++)
			if (types[i].equalsIgnoreCase(typestr)){
				findbyType=i;
				return;
			}
	}
	
	private String visualId = null;
	private boolean field=false;
	/**
	 * Defaults to "SFNode"; setFieldType also sets field to true, but setField(false) does not
	 * reset this type.
	 */
	private String fieldType = "SFNode";
	private String fieldName = null;
	/**
	 * Starts as an empty string, not null.
	 */
	private String target="";
	private String relative = null;
	
	private int order=0;
	

	private  VBCoordSys coord=null;
	/**
	 * -1 means undefined; otherwise an index into HANDLETYPE_NAMES.
	 */
	private int handletype = -1; // undefined.
	
	public static final int OWNER_NODE = 0; // everything is relative to this node
	public static final int OWNER_TRANSFORM = 1; // Can use "special"
	public static final int FIND_NODE = 2;
	public static final int CREATE_NEW_TRANSFORM = 3; // Can use "create, OWNER_TRANSFORM, OWNER_NODE or special"
	public static final int CREATE_GENERAL=4; // Can use "create, OWNER_TRANSFORM, OWNER_NODE or special"
	
	/**
	 * Indexed by the handle type constants, so "coord" at index 3 stands for CREATE_NEW_TRANSFORM.
	 */
	private static final String[] HANDLETYPE_NAMES = new String[] { "node", "transform", "find", "coord", "create"};
	
	/**
	 * Scans from the last name to the first and returns the index of an exact, case-sensitive
	 * match, e.g. "find" gives 2 (FIND_NODE). An unknown or null string is logged and gives -1,
	 * the same value as an undefined handletype.
	 */
	public static final int handleType( String str ) {

		for (int i=HANDLETYPE_NAMES.length-1 ; i >= 0 ; i--){
			if (HANDLETYPE_NAMES[i].equals(str))
				return i;
		}
		
		logger.error("handleType for - not recognized : {}", str );
		return -1;
	}
	
	/**
	 * Reverse of handleType(String); any value outside 0..4, including the undefined -1, is logged
	 * and yields the text "Wrong Handle Type" instead of throwing.
	 */
	public static final String handleType( int type ) {
		if( type < 0 || type >= HANDLETYPE_NAMES.length){
			logger.error("out of bounds : {}", type);
			return "Wrong Handle Type";
		}
		else
			return HANDLETYPE_NAMES[type];
	}
	

	private int[] path;

	/**
	 * @return the path
	 */
	public int[] getPath() {
		return path;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath( int[] path ) {
		this.path = path;
	}
	
	
	public int getHandleType() {		
		return handletype;
	}

	public void setHandleType( int handletype ) {
		this.handletype = handletype;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String type) {
		nodeType = type;		
	}
	

	public void setField(boolean field) {
		this.field = field;
	}

	public boolean isField() {
		return field;
	}

	public String getFieldType() {		
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
		setField(true);
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
	
	/** Id of the visual node. */
	public String getVisualId() {
		return visualId;
	}

	public void setVisualId(String id) {
		this.visualId = id;
	}

	public final VBCoordSys getCoordSys(){
		return coord;
	}
	
	public void setCoordSys(VBCoordSys coord) {
		this.coord = coord;
	}

	public String getRelativeHandle() {
		return relative;
	}

	public void setRelativeHandle(String hid) {
		relative = hid;
	}
	
	/**
	 * when linking to an SFNode - go look and take that node out.
	 */
	private boolean autocreate = false; 
	
	/**
	 * handles<key,data> when linking to an sfnode, create the field with and init with 'data'
	 *     when autocreate == true, following statics are created and set in the RC object
	 */
	private Map<String, String> fieldstatic;

	/**
	 * Both maps start as the shared immutable empty map, so the add methods pass them through
	 * CollectionInitializer.newIfEmpty before putting. Lookups on a handle with no children return
	 * null.
	 */
	private Map<String,HandleData> fieldHandles = Collections.emptyMap();
	private Map<String,HandleData> subHandles = Collections.emptyMap();
	private HandleData parentHandle;
	
	
	public void setAutoCreate(boolean flag) {	
		autocreate = flag;
	}

	
	public boolean isAutocreate() {
		return autocreate;
	}
	

	public void setStaticFields(Map<String, String> fields) {
	    fieldstatic = fields;		
	}
	
	public Map<String, String> getFieldTable() {
		return fieldstatic;
	}

	
	/**
	 * A second field with the same id replaces the first. The child's findbyType is overwritten
	 * with stINTERNALFIELD whatever it held before, and its parent link is set for getAbsoluteID.
	 */
	public void addFieldHandle(HandleData field) {	
		fieldHandles=CollectionInitializer.newIfEmpty(fieldHandles);
		fieldHandles.put(field.getID(),field);
		field.setFindbyType( stINTERNALFIELD);
		field.setParentHandle(this);
	}

	/**
	 * Same scheme as addFieldHandle, but the child gets stSUBID.
	 */
	public void addSubHandle(HandleData subhandle) {
		subHandles=CollectionInitializer.newIfEmpty(subHandles);
		subHandles.put(subhandle.getID(),subhandle);
		subhandle.setFindbyType( stSUBID);
		subhandle.setParentHandle(this);;
	}


	private void setParentHandle(HandleData handleData) {
		this.parentHandle=handleData;
	}

	public HandleData getParentHandle(){
		return parentHandle;
	}
	

	/**
	 * The required flag only controls logging; a missing id still returns null.
	 */
	public HandleData getFieldHandle(String id, boolean required) {
		HandleData h = fieldHandles.get(id);
		if (required && h==null)
			logger.error("No such field found: {}", id);
		return h;
	}
	
	public Iterable<HandleData> getFieldHandles() {
		return fieldHandles.values();
	}


	public HandleData getSubHandle(String id, boolean required) {
		HandleData h= subHandles.get(id);
		if (required && h==null)
			logger.error("No such subhandle found: {}", id);
		return h;
	}
	
	
	public void setFile(String file) {
		this.file = file;
	}


	public String getFile() {
		return file;
	}
	
	private String file;


	/**
	 * Prefixes each ancestor id with a dot, e.g. field "f" under sub handle "s" under root "h"
	 * gives "h.s.f"; a handle without a parent returns its own id.
	 */
	private static String absoluteId(HandleData h){
		
		boolean hasParentHandle=h.getParentHandle() != null;
		
		if (!hasParentHandle){
			return h.getID();
		}
		
		// walk up the parent chain, prefixing each parent id
		HandleData phData = h;
		String fullId = h.getID();
		
		while (hasParentHandle){
			phData=phData.getParentHandle();
			fullId=phData.getID()+"."+fullId;
			hasParentHandle=(phData.getParentHandle()!=null);
		}
			
		return fullId;
	}
	
	public String getAbsoluteID(){
			return absoluteId(this);
	}


	public void setOrder(int parseInt) {		
		order = parseInt;
	}
	
	public int getOrder() {		
		return order;
	}


}
