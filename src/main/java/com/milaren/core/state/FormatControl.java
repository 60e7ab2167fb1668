/*
 * Builds a read-only string value by replacing [$key] tokens in a pattern with values taken from
 * other controls, constants or custom data. The constructor reads the supplementary dataset and
 * creates the domain; init then runs initData to load the pattern and either a static key table or
 * a controlling variable whose value selects the table, and disables the control when that fails.
 * recalculateValue picks the key map through determineKeyMap, expands the pattern in
 * resolvePattern and notifies listeners. Listeners on the referenced variables and on the
 * controlling variable run that recalculation again whenever those values change.
 */
package com.milaren.core.state;

import com.milaren.core.api.Dataset;
import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateValue;
import com.milaren.core.constants.ControlType;
import com.milaren.core.proto.DomainData;
import com.milaren.core.proto.StateData;
import com.milaren.core.proto.Table;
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
 * The state-control datatype <code>format</code>. For generating general, format-like, outputs. The value in the dataset is
 * a pattern.
 */
public class FormatControl extends EmptyControl {
       
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.custom.FormatControl");   

    /** custom object type of this control */
    public static final String CUSTOMTYPE = "format";


    /** var name of this control */
    public static final String VARNAME = "format";

    /**
     * The value is always a plain string, which matches the string content type used by the
     * default domain data.
     */
    public StateConstants.ValueType getFixedValueType() {return StateConstants.ValueType.VAL_STRING;}

    public ControlType getControlType() {
        return ControlType.FORMAT;
    }

    public int getControlleeSetup() {
        return 1;
    }

    /**
     * Cleared when initData fails; recalculateValue then returns true without computing anything,
     * and since invalid stays true, getValue yields the empty default.
     */
    private boolean isEnabled = true;        

    private static final String PATTERN = "pattern";
    /**
     * Table mapping each value id of the controlling variable to the name of the key table to use,
     * or to 'ignore'.
     */
    private static final String TABLE_CONTROLLING_VAR = "tableControlling_value";
    /**
     * Constant naming the controlling variable; when present, the key table is chosen from that
     * variable's value instead of taken from 'values'.
     */
    private static final String CONSTANT_VAR_CONTROLLING = "controlling_variable";
    private static final String PREFIX_CUSTOMDATA = "custom:";
    private static final String PREFIX_CONSTANT = "constant:";
    /**
     * Static key table whose rows map a token key to a variable name or to a 'custom:' or
     * 'constant:' source.
     */
    private static final String TABLE_VALUES = "values";

    /**
     * Filled from the 'values' table; it may stay null only when a controlling variable is
     * configured.
     */
    private Map<String, String> keyToValueMap = null;

    /**
     * Returned by getValue whenever the last recalculation left the control invalid.
     */
    private static final StateValue DEFAULT_VALUE = StateValueFactory.string("");
    StateValue value = null;
    private StateDomain domainobj = null;
    /** looks like: [$x] tokens which are replaced dynamically by the values of the mapped variables */
    private String pattern = null;
    /**
     * Starts true, so getValue returns the default until a pattern has been resolved.
     */
    private boolean invalid = true;
    private Dataset dataset = null;
    private StateControl controllingVariable = null;
    /**
     * One listener shared by every referenced variable; it recalculates without re-registering, so
     * a plain value change keeps the current listener set.
     */
    private StateListenerAdapter changelistener = null;

    private static final boolean LISTEN_FOR_UPDATES = true;
        
    public FormatControl(StateVector state, StateData data) {
        super(state, data);
        // The supplementary dataset holds the pattern constant and every table read later.
        this.dataset = getData().getSupData();
        domainobj = StateDomain.createDomain(data.getDomain(), this);
    }

    public void init() {
        super.init();
        boolean flag = initData();
        if (! flag) {
            logger.error("unabled to initialise. Disabling control : {}", this);
            isEnabled = false;
            return;
        }
        
        // Created only after initData succeeds and before the first recalculation, because
        // determineValue registers this listener on each variable the pattern references.
        changelistener = new StateListenerAdapter("StateListener for " + this) {

            public boolean stateValueChanged(Selectable source) {
                return recalculateValue(false);
            }
        };
        // Passing true makes the first pass register changelistener on the referenced variables.
        recalculateValue(true);
    }

    private boolean initData() {
        // The initId of the state data takes precedence; the 'pattern' constant is read only when
        // that is null.
        pattern = getData().initId;
        if (pattern == null && dataset.existConstant(PATTERN)){
            pattern = dataset.getConstantValue(PATTERN);
        }
        if (pattern == null) {
            logger.error("neither 'value' nor constant tag for pattern found. Disabling this control {}", this);
            return false;
        }
        if (dataset.existTable(TABLE_VALUES)) {
            keyToValueMap = dataset.getTableAsMap(TABLE_VALUES);
        }
        if (dataset.existConstant(CONSTANT_VAR_CONTROLLING)) {
            String ctrlVar = dataset.getConstantValue(CONSTANT_VAR_CONTROLLING);
            controllingVariable = getStateVector().getControl(ctrlVar);
            if (controllingVariable == null) {
                logger.error("controlling variable not found {}. Unable to initialize : {}", ctrlVar, this);
                return false;
            }
            if (!dataset.existTable(TABLE_CONTROLLING_VAR)) {
                logger.error("Table '{}' is required for dynamic table setup : {}",TABLE_CONTROLLING_VAR,this);
                return false;
            }
            logger.trace(DebugController.TEST, "adding control listener on {}", controllingVariable);
            // A new value of the controlling variable can select a different key table, so this
            // listener recalculates with re-registration. It is not kept in variableListeners, so
            // clearListeners never removes it.
            controllingVariable.addStateListener(new StateListenerAdapter("StateListener for "+this) {
                public boolean stateValueChanged(Selectable ctrl) {

                    return recalculateValue(true);
                }
            });
        }
        // At least one key source is required; for example, a dataset with no 'values' table and
        // no controlling constant fails init.
        if (keyToValueMap == null && controllingVariable == null){
            logger.error(String.format("Neither static '%s'-table, nor dynamic '%s'-constant provided. Unable to initialize: %s",TABLE_VALUES,CONSTANT_VAR_CONTROLLING,this));
            return false;
        }
        return true;
    }


    /**
     * Records each control the changelistener was added to, so clearListeners can detach exactly
     * those; entries are keyed by control.
     */
    final Map<StateControl,StateListener> variableListeners = new HashMap<StateControl,StateListener>();

    private void clearListeners() {
        for (Map.Entry<StateControl,StateListener> each : variableListeners.entrySet()){
            StateControl var = each.getKey();
            StateListener listener = each.getValue();
            var.removeStateListener(listener);
        }
        variableListeners.clear();
    }

    /**
     * Returns false only when no key map could be determined; it returns true when the control is
     * disabled or after listeners have been notified.
     */
    boolean recalculateValue(boolean updateListeners) {
        if (!isEnabled) {
            logger.trace(DebugController.TEST, "encountered disabled control : {}", this);
            return true;
        }
        logger.trace(DebugController.TEST, "trying to calculate a new value on {}", getID());
        // Set up front so that every early exit leaves getValue returning the default.
        invalid = true;
        if (updateListeners){
            clearListeners();
        }
        Map<String,String> table = determineKeyMap();
        // A missing table sets the value to an empty string, leaves invalid true and sends no
        // notification.
        if (table == null)  {
            value = StateValueFactory.string("");
            return false;
        }
        // An empty key map together with an already empty value, as left by the 'ignore' branch of
        // determineKeyMap, notifies listeners without resolving the pattern; invalid stays true.
        if (table.isEmpty() && value != null && value.getID().equals("")){
            notifyStateChange();
            return true;
        }
        // idValue contains the final raw value string, while
        // nameValue has the values expanded with the names of the
        // variables specified in the pattern-variables
        String[] strvalue = resolvePattern(table, updateListeners);
        if (strvalue != null){
            // Element 0 is the id form and element 1 the display-name form of the expanded
            // pattern.
            value = StateValueFactory.string(strvalue[0], strvalue[1]);
            logger.debug("recalculateValue - new value (id/name) = {}/{}",value.getID(), value.getName());
            invalid = false;
        } else {
            invalid = true;
        }
        notifyStateChange();
        return true;
    }

    /**
     * Expands each token twice, once with value ids and once with value names. For example,
     * pattern "A-[$n]" with row n -> size, where size has id 4 and name Four, gives
     * {"A-4","A-Four"}. Keys whose source cannot be resolved are skipped, which leaves their
     * tokens in place.
     */
    private String[] resolvePattern(Map<String,String> table, boolean updateListeners) {
        String idValue  = pattern;
        String nameValue = new String(pattern);
        for (Map.Entry<String,String> entry: table.entrySet()){
            String key = entry.getKey();
            String varName = entry.getValue();
            String[] varValue = determineValue(varName, updateListeners);
            if (varValue == null){
                continue;
            }
            idValue = StringUtils.replaceInString(idValue, "[$" + key + "]", varValue[0]);
            nameValue = StringUtils.replaceInString(nameValue, "[$" + key + "]", varValue[1]);
            logger.debug("resolvePattern - new value (id/name) = {}/{}",idValue, nameValue);
        }
        return new String[]{idValue,nameValue};
    }

    /**
     * Without a controlling variable, the static table is returned as is. Otherwise the
     * controlling value's id is looked up in the control table to find a table name. The result is
     * null when a table is missing and an empty map for 'ignore'.
     */
    private Map<String, String> determineKeyMap() {
        if (controllingVariable == null){
            return keyToValueMap;
        }
        String varVal = controllingVariable.getValue().getID();
        if (!dataset.existTable(TABLE_CONTROLLING_VAR)){
            logger.error(DebugController.MODEL, "Unable to find table: {}", TABLE_CONTROLLING_VAR);
            return null;
        }
        String tableName = dataset.lookupInTable(TABLE_CONTROLLING_VAR, varVal);
        if (tableName.equalsIgnoreCase("ignore")) {
            logger.trace(DebugController.TEST,
                    "encountered 'ignore' in the control table for '{}'. Setting 'empty' value.", varVal);
            // This side effect is what the empty-map check in recalculateValue relies on.
            value = StateValueFactory.string("");
            return Collections.emptyMap();
        }
        if (!dataset.existTable(tableName)){
            logger.error(DebugController.MODEL, "Unable to find table: {}", tableName);
            return null;
        }
        return dataset.getTableAsMap(tableName);
    }

    /**
     * Returns {id, name} for one key. A 'custom:' key reads that field from the custom data
     * handler. A 'constant:' key uses the remaining text for both, so "constant:mm" gives
     * {"mm","mm"}. Any other key names a control in the state vector, whose value id and name are
     * used; null means no such control exists.
     */
    private String[] determineValue(String key, boolean updateListeners) {   
        if (key.startsWith(PREFIX_CUSTOMDATA)){
            String customfield = key.substring(PREFIX_CUSTOMDATA.length());
            String customvalue = getHolder().getWorld().getManager().getCustomDataHandler().getCustomField(customfield);
            logger.warn("'customdata' only tentatively implemented yet : {}", this);
            return new String[]{customvalue,customvalue};
        } else if (key.startsWith(PREFIX_CONSTANT)){
            String constantvalue = key.substring(PREFIX_CONSTANT.length());
            return new String[]{constantvalue,constantvalue};
        } else {
            StateControl svar = getStateVector().getControl(key);
            if (svar == null) {
                logger.error("variable not found {}", key);
                return null;
            }
            // Listeners are added only on passes that first ran clearListeners, so each such pass
            // replaces the previous set.
            if (updateListeners){
                svar.addStateListener(changelistener);
                variableListeners.put(svar,changelistener);
            }
            return new String[]{svar.getValue().getID(),svar.getValue().getName()};
        }
    }

    public StateDomain getDomainObject() {
        return domainobj;
    }

    /**
     * The stored value is overwritten with the empty default whenever the control is invalid, so a
     * value computed before a failed recalculation is never returned.
     */
    public StateValue getValue() {
        if (isInvalid()) {
            value = DEFAULT_VALUE;
        }
        return value;
    }

    public boolean setValue(StateValue value) {
        logger.error("not meaningful to set the value of a FormatControl");
        return false;
    }

    public boolean setValue(String value) {
        logger.error("not meaningful to set the value of a FormatControl");
        return false;
    }
    
    public boolean isInvalid() {
        return invalid ;
    }

    public ValueStatus getValueStatus() {
        return ValueStatus.CONSEQUENCE;
    }

    /**
     * Shared by all instances and built on the first call to getDefaultDomainData.
     */
    private static DomainData defaultdomaindata = null;

    public DomainData getDefaultDomainData() {
        if (defaultdomaindata == null) {
            Table.ContentType contenttype = StateDomain.valueType2contentType(StateConstants.ValueType.VAL_STRING);
            DomainData domdata = new DomainData("defaultdomain", "Default Domain for Format", contenttype);
            domdata.setDynamic(true);
            domdata.setCompliant(true);
            defaultdomaindata = domdata;
        }
        return defaultdomaindata;
    }

}
