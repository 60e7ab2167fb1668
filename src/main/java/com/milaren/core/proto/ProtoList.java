/*
 * Holds a list prototype whose entries all share one content type. addToList keeps each raw entry
 * in listOfStrings and, for plain value types, builds its StateValue at once; numeric entries
 * containing ".." expand into a range. For reference types (feature, component, proto) no values
 * are built up front: resolveMe later rebuilds listOfValues by looking up each raw entry with
 * resolveRef. refers stays true until every entry resolves.
 */
package com.milaren.core.proto;

import com.milaren.core.api.StateValue;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.value.StateValueFactory;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtoList extends Proto {
	/** LOGGER: slf4j */
	private static final Logger logger = LoggerFactory.getLogger(ProtoList.class.getName());

	private List<StateValue> listOfValues = new ArrayList<>();

	// raw entries as given, may hold unresolved references
	private final List<String> listOfStrings = new ArrayList<>();
	
	private final Table.ContentType type;

	/**
	 * Instantiates a new list.
	 *
	 * @param contentType the type of content str as string
	 */
	public ProtoList(String contentType) {
		super(Proto.LIST); // list proto type
		this.type = setContentType(contentType);
		// Only reference content types start unresolved, so plain value lists need no later
		// lookup.
		refers = type.isReferences();
	}
	
	/**
	 * Parses the content type.
	 *
	 * @param s the type
	 * @return UNKNOWN if type is not recognized
	 */
	private Table.ContentType setContentType(final String s) {
		Table.ContentType result = Table.ContentType.parse(s);
		if (result == Table.ContentType.UNKNOWN) {
			logger.error("unrecognized type : {}",s);
		}
		return result;
	}
	
	public void addToList(String str) {		
		if(type.isNumber()) {
			// Range syntax is recognised only for number types; a string entry containing ".." is
			// stored unchanged.
			int ind = str.indexOf("..");
			if (ind>=0) {
				addNumberExpression(str,ind);
				return;
			}
		}
		listOfStrings.add(str);
		// createValue gives null for reference and unknown types, so until resolution listOfValues
		// may be shorter than listOfStrings.
		StateValue sel = createValue(str);
		if(sel != null) {
			listOfValues.add(sel);
		}
		logger.trace(DebugController.MARK,"addElement to {} : {}",getID(),sel);
	}
	
	private StateValue createValue(String str) {
		switch (type) {
		case CT_BOOLEAN:
			return StateValueFactory.bool(str);
		case CT_INTEGER:
			return StateValueFactory.integer(str);
		case CT_FLOAT:
			return StateValueFactory.real(str);
		case CT_STRING:
			return StateValueFactory.string(str);
		case CT_FEATURE:
		case CT_COMPONENT:
		case CT_PROTO:
			return null;	// will take care of later
		case UNKNOWN:
		default:
			logger.error("casting error trying to interpret '{}' as type : {}", str, type);
			return null;
		}
	}
	
	private void addNumberExpression(String str, int ind) {
		try {
			// Accepts "min..max" or "min..max:step". E.g. "1..7:3" gives ind=1, cind=4, min "1",
			// max "7", step "3", producing 1, 4 and 7.
			int cind = str.indexOf(":");
			String stepstr=null;
			String minstr = str.substring(0,ind);
			String maxstr;
			if (cind == -1) {
				maxstr = str.substring(ind+2,str.length());
			} else {
				maxstr = str.substring(ind+2,cind);  //ind+2 because we have ".." as infix
				stepstr = str.substring(cind+1,str.length());
			}
			
			if (type == Table.ContentType.CT_INTEGER) {
				int min = Integer.parseInt(minstr);
				int max = Integer.parseInt(maxstr);
				int step = 1;
				if (stepstr != null) {
					step = Integer.parseInt(stepstr);
				}
				// A zero or negative step would never pass max, so it is rejected before looping.
				if (step <= 0) {
					throw new IllegalArgumentException("step must be positive : " + stepstr);
				}
				while (min<=max) {
					StateValue val = StateValueFactory.integer(min);
					listOfValues.add(val);
					listOfStrings.add(val.getID());
					min+=step;
				}
			} else {
				double min = Double.valueOf(minstr);
				double max = Double.valueOf(maxstr);
				double step = 1d;
				if (stepstr != null) {
					step = Double.valueOf(stepstr);
				}
				if (!(step > 0)) {
					throw new IllegalArgumentException("step must be positive : " + stepstr);
				}
				double start = min;
				long n = 0;
				// Each value is computed as start + n*step, not by repeated addition, so rounding
				// does not build up; FLOAT_EPS lets max itself be included, e.g. "0..1:0.1" ends
				// with 1.0.
				while (min <= max + StateConstants.FLOAT_EPS) {
					StateValue val = StateValueFactory.real(min);
					listOfValues.add(val);
					listOfStrings.add(val.getID());
					min = start + (++n) * step;
				}
			}
		} catch (Exception ex) {
			logger.error("problem handling interval expression : {}",str);
		}
		logger.trace(DebugController.MARK,  "{}", str);
	}
	
	public List<String> getListAsStrings() {
		return listOfStrings;
	}
	
	private Table.ContentType getContentType() {
		if(type == Table.ContentType.UNKNOWN) {
			logger.error("getContentType called on unknown type");
		}
		return type;
	}

	@Override
	protected boolean resolveMe() {
		logger.trace(DebugController.MARK,  "resolveMe called for type {} with contentType {}", getID(),getContentType());
		// Unknown or empty lists and already-built plain value lists count as resolved; only
		// reference lists do a lookup here.
		if(type == Table.ContentType.UNKNOWN || listOfStrings.isEmpty()) {
			refers = false;
		} else if(!type.isReferences() && !listOfValues.isEmpty()) {
			refers = false;
		} else {
			refers = !createStateValueList();
		}
		return !refers;
	}
	
	private boolean createStateValueList() {
		if(getContentType().isReferences()) {
			return resolveReferences();
		} else {
			return true;
		}
	}
	
	private boolean resolveReferences() {
		boolean flag = true;
		List<StateValue> result = new ArrayList<>(listOfStrings.size());
		for (String key : listOfStrings) { 
			StateValue sel;
			// "none", in any case, maps to StateValue.NONE without a lookup.
			if(key.equalsIgnoreCase("none")) {
				 sel = StateValue.NONE;
			} else {
				sel = (StateValue)resolveRef(key);
			}
			if(sel != null) {
				result.add(sel);
				logger.trace(DebugController.MARK, "found Proto : {}", sel.getName());
			} else {
				// An unresolved entry is skipped while the loop goes on. The partial list still
				// replaces listOfValues, and false keeps refers true, so a later resolve rebuilds
				// again from the raw strings.
				logger.error("could not find {}", "resolveReferences."+getID(), key);
				flag = false;
			}
		}
		listOfValues = result;
		return flag;
	}



	
}
