package com.milaren.core.state.custom;

import com.milaren.core.api.Dataset;
import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateValue;
import com.milaren.core.constants.ControlType;
import com.milaren.core.proto.DomainData;
import com.milaren.core.proto.StateData;
import com.milaren.core.proto.Table;
import com.milaren.core.state.EmptyControl;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateListener;
import com.milaren.core.state.StateListenerAdapter;
import com.milaren.core.state.StateVector;
import com.milaren.core.state.ValueStatus;
import com.milaren.core.state.domain.StateDomain;
import com.milaren.core.state.value.StateValueFactory;
import com.milaren.util.Selectable;
import com.milaren.util.StringUtils;
import com.milaren.util.debug.DebugController;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The format control can be used inside components to present a more user
 * friendly 'rendered' value (to use the client-server jargon) of the state of that
 * element. The control needs a dataset containing the 'pattern' and a 'table'
 * providing a 'key - value' mapping of the variables. The values can be fetched
 * from other variables in the model, so that the formatted value can be updated
 * automatically if the controlled variable values change.
 */
public class CustomFormatControl extends EmptyControl {
	
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.custom.FormatControl");
	
	public static final String CUSTOMTYPE = "format";

	public static final String VARNAME = "format";

	public CustomFormatControl(StateVector state, StateData data) {
		super(state, data);
		// The dataset is read only from the supplementary data. initData relies on it being
		// present.
		dataset = getData().getSupData();
		domainobj = StateDomain.createDomain(data.getDomain(), this);
	}

	/** 
	 * {@inheritDoc}
	 * This is fixed to {@inheritDoc VAL_STRING}
	 */
	@Override
	public StateConstants.ValueType getFixedValueType() {
		return StateConstants.ValueType.VAL_STRING;
	}

	@Override
	public ControlType getControlType() {
		return ControlType.FORMAT;
	}
	
	/** 
	 * {@inheritDoc}
	 * Can be done as the controlled variables are already set during initialisation.
	 */
	@Override
	public int getControlleeSetup() {
		return 1;
	}

	private boolean isEnabled = true;

	/** parameter name for the pattern of this control */
	private static final String PATTERN = "pattern";

	/** table mapping values of the controlling variable to table names */
	private static final String TABLE_CONTROLLING_VAR = "tableControlling_value";

	/** parameter name for the controlling variable */
	private static final String CONSTANT_VAR_CONTROLLING = "controlling_variable";

	private static final String PREFIX_CUSTOMDATA = "custom:";

	private static final String PREFIX_CONSTANT = "constant:";

	/** table with variable table id to actual variable id mapping */
	private static final String TABLE_VALUES = "values";

	private Map<String, String> keyToValueMap = null;


	private static final StateValue DEFAULT_VALUE = StateValueFactory.string("");

	StateValue value = null;

	private StateDomain domainobj = null;

	private String pattern = null;

	private boolean invalid = true;

	/** the dataset of this control */
	private Dataset dataset = null;

	private StateControl controllingVariable = null;

	/**
	 * Source-variable listeners pass the negation of this flag. Then a source change recalculates
	 * without clearing and re-registering listeners during its own notification.
	 */
	private static final boolean LISTEN_FOR_UPDATES = true;

	@Override
	public void init() {
		super.init();
		// initialize data
		boolean flag = initData();
		// When init fails, the control stays disabled. recalculateValue then returns true without
		// touching the value.
		if (!flag) {
			logger.error("unabled to initialise. Disabling control : {}", this);
			isEnabled = false;
			return;
		}
		recalculateValue(LISTEN_FOR_UPDATES);
	}

	private boolean initData() {
		// A pattern is required, plus a static values table or a controlling variable with its
		// control table. When both are given, the controlling variable decides the table and the
		// static table is never used.
		if (dataset.existConstant(PATTERN)) {
			pattern = dataset.getConstantValue(PATTERN);
			if (dataset.existTable(TABLE_VALUES)) {
				keyToValueMap = dataset.getTableAsMap(TABLE_VALUES);
			}
			if (dataset.existConstant(CONSTANT_VAR_CONTROLLING)) {
				// optional dynamic implementation
				String ctrlVar = dataset.getConstantValue(CONSTANT_VAR_CONTROLLING);
				controllingVariable = getStateVector().getControl(ctrlVar);
				if (controllingVariable==null) {
					logger.error("controlling variable not found {}. Unable to initialize : {}", 
							ctrlVar, this);
					return false;
				}
				if (!dataset.existTable(TABLE_CONTROLLING_VAR)) {
					logger.error("Table '{}' is required for dynamic table setup : {}",
							TABLE_CONTROLLING_VAR, this );
					return false;
				}

				logger.trace(DebugController.TEST, "adding control listener on {}", controllingVariable);
				// adds a listener on the control
				controllingVariable.addStateListener(
					new StateListenerAdapter("StateListener for "+this) {

						@Override
						public boolean stateValueChanged(Selectable source) {
							return recalculateValue(LISTEN_FOR_UPDATES);
						}
					});
			}
			if (keyToValueMap==null && controllingVariable==null) {
				logger.error(String.format("Neither static '%s'-table, nor dynamic '%s'-constant provided. Unable to initialize: %s",
						TABLE_VALUES, CONSTANT_VAR_CONTROLLING,this));
				return false;
			}
		} else {
			logger.error("data tag for pattern not found");
			return false;
		}
		return true;
	}

	/** stores a variable to listener mapping */
	final Map<StateControl, StateListener> variableListeners = new HashMap<StateControl, StateListener>();

	private void clearListeners() {
		for (Map.Entry<StateControl, StateListener> each : variableListeners.entrySet()) {
			StateControl var = each.getKey();
			StateListener listener = each.getValue();
			var.removeStateListener(listener);
		}
		variableListeners.clear();
	}

	/** tries to calculate the new value. Returns false if no key table could be determined.
	 * @param updateListeners <code>true</code> if the controllingvar and the value-controlled
	 * vars are to update with listeners, <code>false</code> otherwise (to avoid infinite loop) */
	boolean recalculateValue(boolean updateListeners) {
		if (!isEnabled) {
			logger.trace(DebugController.TEST, "encountered disabled control : {}", this);
			return true;
		}
		logger.trace(DebugController.TEST, "trying to calculate a new value on {}", getID());
		// Marked invalid up front, so getValue yields the empty default until a pattern resolves.
		invalid=true;
		if (updateListeners) {
			// Cleared first because determineValue registers the listeners again. Without this,
			// each refresh would stack another listener on every source variable.
			clearListeners();
		}
		Map<String, String> table = determineKeyMap();
		// A missing table clears the value and returns false without notifying listeners.
		if (table==null) {
			this.value = StateValueFactory.string("");
			return false;
		}
		// Taken when the control table says "ignore": determineKeyMap has already set the empty
		// value. Listeners are notified while the control stays invalid.
		if (table.isEmpty() && value != null && value.getID().equals("")) {
			notifyStateChange();
			return true;
		}
		String[] strvalue = resolvePattern(table, updateListeners);
		if (strvalue!=null) {
			this.value = StateValueFactory.string(strvalue[0], strvalue[1]);
			logger.debug("recalculateValue - new value (id/name) = {}/{}", value.getID(), value.getName());
			invalid = false;
		} else {
			invalid = true;
		}
		notifyStateChange(); // FIXME event : only when it is changed
		return true;
	}

	/** tries to calculate the new value in [0] and [1] resp. id and name */
	private String[] resolvePattern(Map<String, String> table, boolean updateListeners) {
		// Id and name are substituted separately for each "[$key]" placeholder. Example: pattern
		// "Size [$s]" with s -> "constant:XL" gives "Size XL" for both. With s -> a variable whose
		// id is "w1" and name "Wide", the id is "Size w1" and the name is "Size Wide".
		// Placeholders whose value cannot be resolved stay in the text as written.
		String idValue = pattern;
		String nameValue = new String(pattern);
		for (Map.Entry<String, String> entry : table.entrySet()) {
			String key = entry.getKey();
			String varName = entry.getValue();
			String[] varValue = determineValue(varName, updateListeners);
			if (varValue==null) {
				// error has already been logged
				continue; // try continuing other values  
			}
			idValue = StringUtils.replaceInString(idValue, "[$"+key+"]", varValue[0]);
			nameValue = StringUtils.replaceInString(nameValue, "[$"+key+"]", varValue[1]);
			logger.debug("resolvePattern - new value (id/name) = {}/{}", idValue, nameValue);
		}
		return new String[] {idValue, nameValue};
	}

	private Map<String, String> determineKeyMap() {
		if (controllingVariable==null) {
			return keyToValueMap;
		}
		// The controlling variable's value id selects the name of the table to use. The table name
		// "ignore" (any case) means no value.
		String varVal = controllingVariable.getValue().getID();
		if (!dataset.existTable(TABLE_CONTROLLING_VAR)) {
			logger.error(DebugController.MODEL, "Unable to find table: {}", TABLE_CONTROLLING_VAR);
			return null;
		}
		String tableName = dataset.lookupInTable(TABLE_CONTROLLING_VAR, varVal);
		if (tableName.equalsIgnoreCase("ignore")) {
    		logger.trace(DebugController.TEST, "encountered 'ignore' in the control table for '{}'. Setting 'empty' value.", varVal);
			this.value = StateValueFactory.string("");
			return Collections.emptyMap();
		}
		if (!dataset.existTable(tableName)) {
			logger.error(DebugController.MODEL, "Unable to find table: {}", tableName);
			return null;
		}
		return dataset.getTableAsMap(tableName);
	}

	/** tries to calculate the new value in [0] and [1] resp. id and name */
	private String[] determineValue(String key, boolean updateListeners) {
		// Table values are read by prefix. "custom:" is rejected, and "constant:" uses the rest
		// literally as id and name. Anything else is a variable id in this state vector.
		if (key.startsWith(PREFIX_CUSTOMDATA)) {
			logger.error("'customdata' not implemented yet : {}", this);
			return null;
		}
		if (key.startsWith(PREFIX_CONSTANT)) {
			String constantvalue = key.substring(PREFIX_CONSTANT.length());
			return new String[] {constantvalue, constantvalue};
		} else {
			// check if it is a real variable in the model
			StateControl svar = getStateVector().getControl(key);
			if (svar==null) {
				logger.error("variable not found {}", key);
				return null;
			}
			if (updateListeners) {
				logger.trace(DebugController.TEST, "adding source listener on {}", svar);
				// add listener on the value in the model
				StateListener listener = new StateListenerAdapter("StateListener for "+this) {

					@Override
					public boolean stateValueChanged(Selectable source) {
						return recalculateValue(!LISTEN_FOR_UPDATES);
					}
				};
				svar.addStateListener(listener);
				// One listener is stored per variable, so clearListeners can remove it later.
				variableListeners.put(svar,listener);
			}
			return new String[] { svar.getValue().getID(), svar.getValue().getName() };
		}
	}

	/** 
	 * {@inheritDoc}
	 * This always yields {@link ValueStatus#CONSEQUENCE}.
	 */
	@Override
	public ValueStatus getValueStatus() {
		return ValueStatus.CONSEQUENCE;
	}


	/** 
	 * {@inheritDoc}
	 */
	@Override
	public StateDomain getDomainObject() {
		return domainobj;
	}

	/**
	 * {@inheritDoc}
	 * Yields the empty default value while this control is invalid.
	 */
	@Override
	public StateValue getValue() {
		// The stored value is replaced by the shared empty default whenever the control is
		// invalid.
		if (isInvalid()) {
			value = DEFAULT_VALUE;
		}
		return value;
	}

	/**
	 * {@inheritDoc}
	 * Not supported; always returns <code>false</code>.
	 */
	@Override
	public boolean setValue(StateValue value) {
		logger.error("not meaningful to set the value of a FormatControl");
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 * Not supported; always returns <code>false</code>.
	 */
	@Override
	public boolean setValue(String value) {
		logger.error("not meaningful to set the value of a FormatControl");
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isInvalid() {
		return invalid;
	}

	/**
	 * One default domain is shared by all format controls. It is a dynamic, compliant string
	 * domain.
	 */
	private static DomainData defaultdomaindata=null;
	
	/**
	 * Returns the default domain data (for this variable), created on first use.
	 */
	@Override
	public DomainData getDefaultDomainData() {
		if (defaultdomaindata==null) {
			Table.ContentType contenttype = StateDomain.valueType2contentType(StateConstants.ValueType.VAL_STRING);
			DomainData domdata = new DomainData("defaultdomain", "Default Domain for Format", contenttype);
			domdata.setDynamic(true);
			domdata.setCompliant(true);
			defaultdomaindata = domdata;
		}
		return defaultdomaindata;
	}

}
