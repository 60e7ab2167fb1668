/*
 * Holds a one-way table from input objects to output objects, with declared input and output value
 * types. lookup reads the table directly, and lookdown scans it for the first key whose value
 * equals the given output. filter maps a whole collection through lookup.
 */
package com.milaren.util;

import com.milaren.core.state.StateConstants;
import com.milaren.core.state.value.StateValueFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dictionary {

	
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.util.Dictionary");
	
	public static enum DictValueType{
		UNKNOWN("NOT_SET"),
		STRING("string"),
		SELECTABLE("selectable"),
		OBJECT("object"),
		INTEGER("integer"),
		FLOAT("float");
		
		private final String id;
		public String toString(){
			return id;
		}
		DictValueType(String id){
			this.id=id;
		}
		
		/**
		 * Matches the ids case-insensitively, so "Integer" gives INTEGER; any unmatched text gives
		 * UNKNOWN.
		 */
		public static final DictValueType parse(String text){
			for (DictValueType v:values())
				if (v.id.equalsIgnoreCase(text))
					return v;
					
			return UNKNOWN;
		}
		
		/**
		 * Numeric and string types map one to one. Component, feature, proto and table types
		 * become SELECTABLE, the other listed types become OBJECT, and anything else falls through
		 * to UNKNOWN.
		 */
		public static DictValueType valueOf(StateConstants.ValueType valueType){
			switch (valueType) {
				case VAL_FLOAT:
					return FLOAT;
				case VAL_INTEGER:
					return INTEGER;
				case VAL_STRING:
					return STRING;
				case VAL_COMPONENT:
				case VAL_FEATURE:
				case VAL_PROTO:
				case VAL_TABLE:
					return SELECTABLE;
				case VAL_BOOLEAN:
				case VAL_CUSTOM:
				case VAL_ELEMENT:
				case VAL_INTERVAL:
				case VAL_VECTOR_FLOAT:
					return OBJECT;
			}
			return UNKNOWN;
		}
	}
	
	private final String id;
	private final Map inout = new HashMap();
	
	private DictValueType intype = DictValueType.UNKNOWN;
	private DictValueType outtype = DictValueType.UNKNOWN;
	
	public Dictionary(){
		super();
		this.id="Dictionary";
	}
	
	public Dictionary(String id, DictValueType controlleeValueType, DictValueType outtype){
		super();
		this.id=id;
		this.intype=controlleeValueType;
		this.outtype=outtype;
	}
	
	public void addEntry(Object in, Object out){
		inout.put(in,out);
	}
	
	public DictValueType getInType(){
		return intype;
	}
	
	public DictValueType getOutType(){
		return outtype;
	}
	
	public String getID(){
		return this.id;
	}
	
	public Object lookup(Object in){
		return inout.get(in);
	}
	
	/**
	 * Takes time linear in the table size. When several keys map to equal outputs, the one
	 * returned depends on HashMap iteration order.
	 */
	public Object lookdown(Object out){
		Iterator iter = inout.keySet().iterator();
		Object key;
		while (iter.hasNext()){
			key = iter.next();
			if (inout.get(key).equals(out))
				return key;
		}
		return null;
	}
	
	public Iterator getKeys(){
		return inout.keySet().iterator();
	}
	
	
	public <T> List<T> filter(Collection<T> in){
		List<T> result = new ArrayList<T>(in.size());
		for (T o:in){
			T o2 = (T) lookup(o);
			if (o2==null){
				logger.warn("object not found {}",o);
				// A missing mapping does not shorten the result. The element is replaced by a
				// not-available value built from its string form, so output and input keep the
				// same size and order.
				o2 = (T) StateValueFactory.notAvailable(o.toString());
			}
			result.add(o2);
		}
		return result;
	}
	
}
