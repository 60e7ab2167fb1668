package com.milaren.core.state.domain;

import com.milaren.core.api.StateValue;
import com.milaren.core.proto.DomainData;
import com.milaren.core.proto.ModelData;
import com.milaren.core.proto.Table;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateElement;
import com.milaren.core.state.StateValueSet;
import com.milaren.core.state.value.StateValueFactory;
import com.milaren.util.Dictionary;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In the Milaren Object Model all states are associated with a domain of possible values.<br>
 * Implementations are {@link DiscreteDomain} for discrete domains, {@link DynamicDomain} for
 * changing lists and {@link ContDomain} for a continuos domain.<br>
 * The proper domain can be created automatically using the {@link DomainFactory}.
 * 
 * @see StateDomain
 * @see DiscreteDomain
 * @see DynamicDomain
 * @see ContDomain
 */
public abstract class StateDomain {
//-----------------------------------------------------------------------------------------------------
	//--- DATA SECTION
	//-----------------------------------------------------------------------------------------------------
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.domain.StateDomain");
	
	private final ModelData modeldata;

	private final StateConstants.ValueType valuetype;
	
	private final String name;
	
	/**
	 * Replaced only through setValueSet, which DynamicDomain uses in reinit. getList and isLarge
	 * treat null as empty, but isInDomain(StateValue) needs it non-null.
	 */
	private StateValueSet valueSet = null;
	
//-----------------------------------------------------------------------------------------------------
//	--- STARTUP SECTION
//-----------------------------------------------------------------------------------------------------
	public StateDomain(StateElement element, StateValueSet valueSet) {
		// The element must have a holder and a data manager. The model is captured once and used
		// to resolve reference-type values.
		modeldata = element.getHolder().getDatamgr().getModel();
		this.name = "Domain:" + element.getID();
		valuetype = element.getValueType();
		this.valueSet = valueSet;
	}

//-----------------------------------------------------------------------------------------------------
	//--- API SECTION
//-----------------------------------------------------------------------------------------------------	
	/**
	 * Searches for the internal StateValue object which matches the specified value.
	 * 
	 * @param value checked StateValue
	 * @return the matching StateValue
	 */
	public abstract StateValue findValue(StateValue value);
	
	/**
	 * Searches the domain for a StateValue which can be used to represent the
	 * specified value.
	 * @param value value to search for
	 * @return the matching StateValue
	 * or null if nothing is found
	 */
	public abstract StateValue findValue(String value);
	
	/**
	 * Only possible for dynamic domains
	 */
	public boolean isDynamic() {
		return false;
	}
	
	/**
	 * Only possible for discrete domains
	 */
	public boolean isDiscrete() {
		return false;
	}
	
	public boolean isCompliant() {
		return false;
	}
	
	public StateValueSet getValueSet() {
		return valueSet;
	}
	protected void setValueSet(StateValueSet valueset) {
		this.valueSet = valueset;
	}
	
	/**
	 * @return true if this represents a large non-predefined number of values. 
	 */
	public boolean isLarge() {
		if (valueSet == null) {
			return false;
		}
		return this.valueSet.isLongList();
	}
	
	public boolean isInDomain(StateValue value) {
		return this.valueSet.isIn(value);
	}
	/**
	 * Returns the complete set of values associated within this domain. 
	 * Do *not* depend on this to be sorted in any way. Also the added
	 * extra-data depends on the domaintype is present in this list. 
	 * (NONE,UNASSIGNED or component lists for a TOA-list).
	 * @return set of values in this domain
	 */
	public final List<StateValue> getList() {
		// A null set gives an immutable empty list.
		if (valueSet == null) {
			return Collections.emptyList();
		}
		return valueSet.getList();
	}
	
	@Override
	public String toString() {
		return name;
	}

	protected final StateConstants.ValueType getValueType() {
		return valuetype;
	}
	
	/**
	 * Returns true if the specified string would resolve to a 
	 * value in this domain.
	 * @param value checked string
	 */
	public boolean isInDomain(String value) {
		// Any exception thrown while translating counts as not in the domain.
		StateValue sel;
		try {
			sel = translateValue(value);
		} catch (Exception e) {
			return false;
		}
		if (sel == null) {
			return false;
		}
		// Dispatches to the overridable check, so on a compliant DynamicDomain this can add the
		// value to the list.
		return isInDomain(sel);
	}
	
	/**
	 * @see DynamicDomain#reinit(List)
	 */
	public void reinit(List<? extends StateValue>list) {
		// The base class only logs. The value set stays unchanged.
		logger.error("only allowed for Dynamic Domains : {}", this);
	}
	
//-----------------------------------------------------------------------------------------------------
//	--- CREATE STATIC FACTORY METHODS SECTION
//-----------------------------------------------------------------------------------------------------
	/**
	 * Creates a domain whose underlying array is defined by the specified domain data - from the model.
	 */
	public static StateDomain createDomain(DomainData data, StateElement element) {
		// Creates the domain without adding NONE or UNASSIGNED.
		return createDomain(data, element, false, false);
	}
	
	/**
	 * 
	 * @param data
	 * @param element
	 * @param canbenone
	 * @param canunassign
	 * @see DomainFactory#DomainFactory(DomainData, StateElement, boolean, boolean)
	 */
	public static StateDomain createDomain(DomainData data, StateElement element, boolean canbenone, boolean canunassign) {
		DomainFactory factory = new DomainFactory(data, element, canbenone, canunassign);
		return factory.create();
	}

	/**
	 * Creates a domain using the specified values as underlying array 
	 */
	public static final StateDomain createDomain(StateElement element, StateConstants.ValueType valuetype, List valuelist) {
		DomainData data = createDomainData(valuetype, valuelist);
		return createDomain(data, element);
	}
	
	/**
	 * Creates a domaindata containing the specified domainvalues.<br>
	 * The contenttype is derived from the valuetype. 
	 * @param valueType the valuetype
	 */
	private static final DomainData createDomainData(StateConstants.ValueType valueType, List domainValues) {
		// The content type is derived from the value type so that DomainFactory's compatibility
		// check can match. VAL_VECTOR_FLOAT maps to UNKNOWN and fails it.
		final DomainData dummyDomainData = new DomainData("domain", "domain", valueType2contentType(valueType));
		dummyDomainData.setValueList(domainValues);
		return dummyDomainData;
	}
	
//-----------------------------------------------------------------------------------------------------
//	--- UTIL SECTION
//-----------------------------------------------------------------------------------------------------
	/**
	 * Creates a dictionary of the specified table.
	 * <br>
	 * Table example:<br>
	 * <ul>
	 * <li>
	 * input: structlist
	 * </li>
	 * <li>
	 * output: boolean list
	 * </li>
	 * </ul>
	 * <br>
	 * Suitable controlleeValueType and outValueTypes would be:<br>  
	 * controlleeValueType=ValueType.VAL_PROTO<br>
	 * outValueTypes=ValueType.VAL_BOOLEAN<br>
	 * <br> 
	 * @param modeldata used for resolving reference-type values
	 * @param table need access to the inputtable
	 * @param controlleeValueType if UNKNOWN then use the input type of the table
	 * @param outValueType if UNKNOWN then use the output type of the table
	 * @return a Dictionary mapping controllee values to output values
	 */
	public static final Dictionary createStateDictionary(
			final ModelData modeldata, final Table table, final StateConstants.ValueType controlleeValueType, final StateConstants.ValueType outValueType) {
		// The dictionary is typed with the arguments as given, even when they are UNKNOWN. Only
		// the per-entry parsing below falls back to the table's types.
		Dictionary dict = new Dictionary(
				table.getID(), Dictionary.DictValueType.valueOf(controlleeValueType), Dictionary.DictValueType.valueOf(outValueType));
		final StateConstants.ValueType outtype;
		if (controlleeValueType == StateConstants.ValueType.UNKNOWN) {
			outtype = table.getInputType().getValueType();  
		} else {
			outtype = controlleeValueType;
		}
		final StateConstants.ValueType outvaluetype;
		if (outValueType == StateConstants.ValueType.UNKNOWN) {
			outvaluetype = table.getOutputType().getValueType();  
		} else {
			outvaluetype = outValueType;
		}
		// Table inputs are cast to String, so every input key must be a string.
		for (Iterator iter = table.getInputs(); iter.hasNext(); ) {
			String intext = (String) iter.next();
			// Each input and its looked-up output are parsed by their own value types. modeldata
			// resolves reference types.
			String outtext = table.lookup(intext);
			StateValue in = createValue(intext, outtype, modeldata);
			StateValue out = createValue(outtext, outvaluetype, modeldata);
			dict.addEntry(in, out);
		}
		return dict;
	}

//-----------------------------------------------------------------------------------------------------
//	--- PROTECTED SECTION
//-----------------------------------------------------------------------------------------------------
	/**
	 * Translate the provided value if possible. If not possible translation result may be null.
	 * 
	 * @param value	- value to translate
	 * @return		- the translated value
	 */
	protected StateValue translateValue(String value) {
		return createValue(value, getValueType(), modeldata);
	}

//-----------------------------------------------------------------------------------------------------
//	--- PRIVATE SECTION
//-----------------------------------------------------------------------------------------------------
	/**
	 * Creates and returns the StateValue object corresponding to the specified String
	 * using the specified ModelData as context for looking up reference identifiers.<br> 
	 * This call is handled by
	 * <ol>
	 * <li>Calling {@link #createValuePrimitive(String, StateConstants.ValueType)} on valuetypes numbers, text, boolean, vectors, etc.<br>
	 * </li>
	 * <li>Or looking up object-reference valuetypes (PROTO, COMPONENT and FEATURE) in the model.</li>
	 * </ol>
	 * 
	 * @param strValue 
	 * @param valuetype 
	 * @param modeldata model-data holding the referenced objects
	 * @return the corresponding created StateValue - or null if not able to identify this as valid value
	 */
	public static final StateValue createValue(String strValue, StateConstants.ValueType valuetype, ModelData modeldata) {
		// For reference types, "none" in any case gives NONE without the model. Any other text
		// needs modeldata, or null is returned.
		if (valuetype.isProto()) {
			if (strValue.equalsIgnoreCase("none")) {
				return StateValue.NONE;
			}
			if (modeldata == null) {
				logger.error("requested a reference-type domain value, but modeldata is not available in this scope - " + strValue);
				return null;
			}
			switch (valuetype) {
			case VAL_PROTO: return modeldata.getProto(strValue);
			case VAL_COMPONENT: return modeldata.getComponentType(strValue);
			case VAL_FEATURE: return modeldata.getFeature(strValue);
			default:
				logger.error("unrecognized reference type : {}/{}", valuetype, strValue);
				return null;
			}
		} else {
			return createValuePrimitive(strValue, valuetype);
		}
	}

	/**
	 * Creates the corresponding StateValue object corresponding to the specified valueType and String.<br>
	 * Never creates values from text for reference types.<br>
	 * Values which cannot be parsed as numbers are returned as string values.
	 * @param strValue 
	 * @param valuetype 
	 * @return the corresponding created StateValue - or null if not able to identify this as valid value
	 */
	public static final StateValue createValuePrimitive(String strValue, StateConstants.ValueType valuetype)
	throws NumberFormatException {
		// Reference types need model data, so this always returns null for them.
		if (valuetype.isProto()) {
			logger.error("requested a reference-type domain value, but modeldata is not available in this scope - " + strValue);
			return null;
		}
		// Numeric text starting with "[" is parsed as an interval, such as "[0;1]". So an integer
		// or float domain value can be an interval.
		if (valuetype.isNumber() && strValue.startsWith("[")) {
			// its an interval - treat as such
			return createValuePrimitive(strValue, StateConstants.ValueType.VAL_INTERVAL);
		}
		// Only the exact uppercase "NONE" maps to NONE here. Lowercase "none" becomes a string
		// value or goes through number parsing.
		if ("NONE".equals(strValue)) {
			// for primitive types we need to do this
			return StateValue.NONE;
		}
		StateValue value;
		try {
			switch (valuetype) {
			case VAL_STRING: return StateValueFactory.string(strValue);
			case VAL_BOOLEAN: return StateValueFactory.bool(strValue);
			case VAL_INTEGER: return StateValueFactory.integer(strValue);
			case VAL_FLOAT: return StateValueFactory.real(strValue);
			case VAL_VECTOR_FLOAT: return StateValueFactory.vectorf(strValue);
			case VAL_INTERVAL: return StateValueFactory.interval(strValue);
			default:
				// unhandled value types fall back to string values
				logger.error("unknown value type : {}/{}", valuetype, strValue);
				value = StateValueFactory.string(strValue);
				break;
			}
		} catch (NumberFormatException nfe) {
			logger.error("This value '{}' cannot be converted to a number", strValue);
			return StateValueFactory.string(strValue);
		}
		return value;
	}

	/**
	 * Returns an default value for this domain
	 */
	public static StateValue getDefaultValuetype(StateConstants.ValueType valuetype) {
		// Reference types have no default value and return null.
		switch (valuetype) {
		case VAL_PROTO:
		case VAL_COMPONENT: 
		case VAL_FEATURE:
			logger.error("default values for reference type domain values are not available");
			return null;
		case VAL_STRING: return StateValueFactory.string("");
		case VAL_BOOLEAN: return StateValueFactory.bool("true");
		case VAL_INTEGER: return StateValueFactory.integer("0");
		case VAL_FLOAT: return StateValueFactory.real("0");
		case VAL_VECTOR_FLOAT: return StateValueFactory.vectorf("()");
		case VAL_INTERVAL: return StateValueFactory.interval("[0;1]");
		default:
			logger.error("unknown value type : {}", valuetype);
			return null;
		}	
	}
	
	/**
	 * Maps simple values from 'local-valuetype of controllee' to 'data-unit-valuetypes'
	 * Float vectors are not supported.
	 * @param valuetype
	 * @return the associated table-contenttype  
	 */
	public static Table.ContentType valueType2contentType(StateConstants.ValueType valuetype) {
		// VAL_INTERVAL has no case here and maps to UNKNOWN through the default branch.
		switch (valuetype) {
		case VAL_PROTO:		return Table.ContentType.CT_PROTO;
		case VAL_COMPONENT: return Table.ContentType.CT_COMPONENT;
		case VAL_FEATURE: 	return Table.ContentType.CT_FEATURE;
		case VAL_STRING: 	return Table.ContentType.CT_STRING;
		case VAL_BOOLEAN: 	return Table.ContentType.CT_BOOLEAN;
		case VAL_INTEGER: 	return Table.ContentType.CT_INTEGER;
		case VAL_FLOAT: 	return Table.ContentType.CT_FLOAT;
		case VAL_VECTOR_FLOAT: 
			logger.error("Unsupported valuetype type : {}", valuetype);
			return Table.ContentType.UNKNOWN;
		default: 
			logger.error("unknown value type : {}", valuetype);
			return Table.ContentType.UNKNOWN;
		}
	}
	
}
