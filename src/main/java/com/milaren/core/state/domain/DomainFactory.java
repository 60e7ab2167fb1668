package com.milaren.core.state.domain;

import com.milaren.core.api.StateValue;
import com.milaren.core.proto.ComponentType;
import com.milaren.core.proto.DomainData;
import com.milaren.core.proto.ModelData;
import com.milaren.core.proto.Table;
import com.milaren.core.state.BaseControl;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateElement;
import com.milaren.core.state.StateValueSet;
import com.milaren.core.state.value.StateValueFactory;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for converting a DomainData object to a StateDomain object.
 * See more details at {@link #create()}
 * 
 * @see StateDomain
 * @see DomainData
 */
public class DomainFactory {
//-----------------------------------------------------------------------------------------------------------
//	--- DATA SECTION
//-----------------------------------------------------------------------------------------------------------
	private static final Logger logger = LoggerFactory.getLogger(DomainFactory.class.getName());
	private static final List<StateValue> NO_DOMAIN = Arrays.asList((StateValue) StateValueFactory.string("No Domain"));
	private static final StateValueSet NO_DOMAIN_SET = new StateValueSet(NO_DOMAIN);
	/**
	 * Name of a trivial 'ALL STRINGS' domain
	 */
	private static final String STRING_ALL = "All strings";
	private final DomainData data;
	private final StateElement element;

	private final boolean addNone;
	
	private final boolean addUnassign;
//-----------------------------------------------------------------------------------------------------------
//	--- STARTUP SECTION
//-----------------------------------------------------------------------------------------------------------
	/**
	 * Creates an domainFactory for the specified domain and stateelement.
	 * @param data
	 * @param element
	 * @param addNone
	 * @param unassign
	 */
	public DomainFactory(DomainData data, StateElement element, boolean addNone, boolean unassign) {	
		this.element = element;
		this.addNone = addNone;
		this.addUnassign = unassign;
		this.data = initData(data);
	}
	
	private DomainData initData(DomainData input) {
		if (input != null) {
			return input;
		}
		if (element.getValueType() == StateConstants.ValueType.VAL_BOOLEAN) {
			// boolean domains are created without domain data
			return null;
		}
		if (element.getElementType() != StateConstants.ElementType.ET_VAR && element.getElementType() != StateConstants.ElementType.ET_CONTROL) {
			logger.error("no domainData : {}", element);
			// return a non-null domaindata, because the rest expects it
			return new DomainData("NoData", "NoData");
		}
		// for the other types we use default domains
		DomainData result = ((BaseControl)element).getDefaultDomainData();
		if (result == null) {
			logger.error("no domainData, and no default domain : " + element);
			return new DomainData("NoData", "NoData");
		}
		result.setContentType(StateDomain.valueType2contentType(element.getValueType()));
		return result;
	}
//-----------------------------------------------------------------------------------------------------------
//	--- API SECTION
//-----------------------------------------------------------------------------------------------------------		
	/**
	 * Creates the appropriate {@link StateDomain} object depending on the underlying data.<br> 
	 * For integer, float, and string domains the created StateDomain depends on the proper
	 * element as well as the DomainData type (discrete - continuos).<br>
	 * For all other types the appropriate type object is created.
	 * @return StateDomain
	 */
	public StateDomain create() {
		if (element.getValueType() == StateConstants.ValueType.VAL_BOOLEAN) {
			return new BooleanDomain(element);
		}
		if (data.isDynamic()) {
			StateValueSet valueSet = createDynamicValueSet();
			return new DynamicDomain(element, valueSet, addNone, data.isCompliant());
		}
		if (data.getDomainType() == 1) {
			StateValueSet valueSet = createDiscreteValueSet();
			return new DiscreteDomain(element, valueSet);
		}
		if (data.getDomainType() == 2) {
			StateValueSet valueSet = createContinuosValueSet();
			return new ContDomain(element, valueSet);
		}
		logger.error("wrong domaindata type : {}", this);
		return null;
	}
	
	/**
	 * Dynamic domains are domains where the underlying list can change.
	 * The contained list can be empty - even though this is plain wrong for
	 * other domaintypes. 
	 */
	private StateValueSet createDynamicValueSet() {
		if (data.getListContent() == null) {
			return new StateValueSet(createEmptyDynamicDomainList());
		}
		return createDiscreteValueSet();
	}
	private List<StateValue> createEmptyDynamicDomainList() {  
		logger.trace(DebugController.TEST,"Unclear handling of empty domain-lists. On Domain:{}", element.getID());
		StateValue defaultValuetype = StateDomain.getDefaultValuetype(element.getValueType());
		return addSpecialValuesIfNeeded(Arrays.asList(defaultValuetype));
	}
	
	/**
	 * Adds NONE at the end and UNASSIGNED at the front of the domain, if requested
	 * and not already present.
	 * @param list
	 */
	private List<StateValue> addSpecialValuesIfNeeded(List<StateValue> list) {
		if (addNone && !list.contains(StateValue.NONE)) {
			list = new ArrayList<StateValue>(list);
			list.add(StateValue.NONE);
		}
		if (addUnassign && !list.contains(StateValue.UNASSIGNED)) {
			list = new ArrayList<StateValue>(list);
			list.add((0/* do not place at the end */), StateValue.UNASSIGNED);
		}				
		return list;
	}

	/**
	 * Handles discrete domains by creating the underlying list of StateValues. TOA-domains
	 * are handled by a special method. 
	 * Checks incompatible type-conditions like CT_COMPONENT domain for var of valuetype PROTO
	 */
	private StateValueSet createDiscreteValueSet() {
		if (data.getListContent() == null) {
			logger.error("no domainset Domain:{}", element.getID());
			return NO_DOMAIN_SET; 
		} 
		final List<StateValue> domainList;
		if (data.getDomainSource() == 6) {
			if (element.getValueType() != StateConstants.ValueType.VAL_COMPONENT) {
				logger.error("found 'toa' domain incompatible with non-component variable for Domain:{}", element.getID());
				return NO_DOMAIN_SET;
			}
			domainList = createToaDomainList();
		} else {
			Table.ContentType contenttype = data.getContentType();
			if (! checkValueType(element.getValueType(), contenttype)) {
				logger.error("non-compatible valuetypes for Domain: {} in var/list : {}/{}", element.getID(), element.getValueType(), contenttype);
				return NO_DOMAIN_SET;
			}
			domainList = addSpecialValuesIfNeeded(data.getListContent());
		}
		return new StateValueSet(domainList);
	}

	private List<StateValue>createToaDomainList() {
		final List<StateValue> componentlist = resolveToaList(data.getListContent());
		return addSpecialValuesIfNeeded(componentlist);
	}
	
	/**
	 * Resolves the specified TOA-list to the ComponentType State-objects found in the model
	 * @param toas the values to resolve
	 */
	protected List<StateValue> resolveToaList(List toas) {
		if (toas == null || toas.size() == 0) {
			return new ArrayList<StateValue>();
		}
		final ModelData modelData = element.getHolder().getDatamgr().getModel();
		List<StateValue>result = new ArrayList<StateValue>();
		for (Iterator iter = toas.iterator(); iter.hasNext(); ) {
			Object next = iter.next();
			String toa;
			if (next instanceof String) {
				toa = (String)next;
			} else if (next instanceof StateValue) {
				toa = ((StateValue)next).getID();			
			} else {
				logger.error("unexpected object type : {} in  {}", next.getClass(), this);
				continue;
			}
			List<ComponentType>toacomps = modelData.getAllComponents(); 
			if (toacomps == null) {
				logger.trace(DebugController.TEST, "no components found for toa={}", toa);
				continue;
			}
			for (ComponentType each : toacomps) {
				if (each.isTypeOfActor(toa) && !result.contains(each)) result.add(each);
			}
		}
		return result;
	}
	
	/**
	 * Returns true if the specified valuetype can hold values of the specified contenttype
	 * @param valueType
	 * @param contentType
	 */
	private boolean checkValueType(StateConstants.ValueType valueType, Table.ContentType contentType) {
		switch (valueType) {	
		case VAL_PROTO: 
			return contentType == Table.ContentType.CT_PROTO;
		case VAL_COMPONENT:
			return contentType == Table.ContentType.CT_COMPONENT || contentType == Table.ContentType.CT_PROTO;
		case VAL_FEATURE: 
			return contentType == Table.ContentType.CT_FEATURE || contentType == Table.ContentType.CT_PROTO;
		case VAL_STRING: 
			return contentType == Table.ContentType.CT_STRING;
		case VAL_INTEGER:
			return contentType == Table.ContentType.CT_FLOAT || contentType == Table.ContentType.CT_INTEGER;
		case VAL_FLOAT: 
			return contentType == Table.ContentType.CT_FLOAT || contentType == Table.ContentType.CT_INTEGER;
		case VAL_BOOLEAN: 
			return contentType == Table.ContentType.CT_BOOLEAN;
		case VAL_VECTOR_FLOAT: 
			logger.error("Unsupported valuetype type : {}", valueType);
			return false;
		default: 
			logger.error("unknown value type : {}", valueType);
			return false;
		}
	}

	/**
	 * Handles continuous domains by creating the underlying list of StateValues.
	 * Checks incompatible type-conditions like a continuous domain for var of valuetype BOOLEAN
	 * or range violations (min >= max). 
	 */
	private StateValueSet createContinuosValueSet() {
		Table.ContentType contenttype = data.getContentType();
		StateConstants.ValueType valueType = element.getValueType();
		if (valueType != StateConstants.ValueType.VAL_FLOAT && valueType != StateConstants.ValueType.VAL_INTEGER && valueType != StateConstants.ValueType.VAL_STRING) {
			logger.error("A variable with a continuous domain must have a number or string valuetype - is {} on Domain:{}", valueType, element.getID());
			return NO_DOMAIN_SET;
		}
		if (! checkValueType(valueType, contenttype)) {
			logger.error("non-compatible valuetypes for Domain: {} in var/domain : {}/{}", element.getID(), valueType, contenttype);
			return NO_DOMAIN_SET;
		}
		// ------------------------------------------
		StateValue sel;
		boolean isNumber = (valueType != StateConstants.ValueType.VAL_STRING);
		if (isNumber) { 
			double min = data.getMin(), max = data.getMax();
			if (min >= max) {
				logger.error("min value larger than max on Domain:{}", element.getID());
				return NO_DOMAIN_SET;
			}
			sel = StateValueFactory.interval(min, max);
		} else {
			sel = StateValue.ALL_STRINGS;
		}
		return new StateValueSet(Collections.singletonList(sel));
	}

}
