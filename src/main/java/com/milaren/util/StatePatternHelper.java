/*
 * Fills a text pattern with values by replacing bracketed placeholders with a state variable's
 * current value, a custom data field or a literal. It works in one of two modes. In the table
 * mode, the "values" table of a Dataset is topped up by checkPattern with a default entry for each
 * placeholder found. In the ExpVar mode, each ExpVar also picks the value's id or name and may map
 * it through a table. resolvePattern uses the ExpVar mode whenever ExpVars were given, and
 * listenForChange and clearListeners attach and detach listeners on the state variables the
 * pattern names.
 */
package com.milaren.util;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Dataset;
import com.milaren.core.api.StateControl;
import com.milaren.core.proto.Table;
import com.milaren.core.state.StateListener;
import com.milaren.util.debug.DebugController;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatePatternHelper {
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.util.StatePatternHelper");
    /**
     * Dataset constant that, when present, replaces any pattern passed to a constructor.
     */
    private static final String PATTERN = "pattern";
    public static final String TABLE_VALUES = "values";
    /**
     * Prefixes stored in table values that tell determineValue to read a custom data field or to
     * use the rest of the text as a literal.
     */
    private static final String PREFIX_CUSTOMDATA = "custom:";
    private static final String PREFIX_CONSTANT = "constant:";

    /**
     * Set only by checkPattern: false for a null pattern or an analysis that does not yield three
     * lists; the results of initData do not affect it.
     */
    private boolean isValid = false;
    private Map<String, String> keyToValueMap = null;
    /**
     * Non-null only in ExpVar mode, where it routes resolvePattern(context) to resolvePatternExp;
     * keyed by ExpVar id, so a later ExpVar with the same id replaces an earlier one.
     */
    private Map<String, ExpVar> keyToValueMapExpVar = null;
    private String pattern = null;

    /**
     * Keyed by control, so each control holds one entry for clearListeners to undo.
     */
    private Map<StateControl, StateListener> variableListeners = new HashMap<>();

    public StatePatternHelper(String pattern, Collection<ExpVar> params) {
        this.pattern = pattern;
        // params is iterated directly and must not be null; checkPattern still fills keyToValueMap
        // afterwards, which resolvePatternWithName uses.
        initData(params);
        isValid = checkPattern(pattern);
    }

    public StatePatternHelper(String pattern, Dataset extradata) {
        this.pattern = pattern;
        if (extradata != null) {
            initData(extradata);
        }
        isValid = checkPattern(pattern);
    }

    /**
     * With a null dataset or no "pattern" constant the pattern stays null, so isValid() reports
     * false.
     */
    public StatePatternHelper(Dataset extradata) {
        if (extradata != null) {
            initData(extradata);
        } else {
            logger.error(DebugController.MODEL, "no extradata specified for pattern resolver");
        }
        isValid = checkPattern(pattern);
    }

    public final boolean isValid() {
        return isValid;
    }

    public void listenForChange(BaseComponent context, StateListener listener) {

        // Only index 1, the $ variable ids, is used: custom fields and # keys have no state
        // control, and a pattern without '[' yields null and registers nothing.
        List<String>[] lists = getPatternParameters();
        if (lists == null)
            return;

        List<String> varids = lists[1];

        for (String varid : varids) {

            // Variables missing from the context's state vector are skipped silently.
            if (context.getStateVector().isAvailable(varid)) {

                StateControl control = context.getStateVector().getControl(varid);
                control.addStateListener(listener);
                variableListeners.put(control, listener);
            }
        }
    }

    public void clearListeners() {

        for (Map.Entry<StateControl, StateListener> each : variableListeners.entrySet()) {
            StateControl var = each.getKey();
            StateListener listener = each.getValue();

            var.removeStateListener(listener);
        }

        variableListeners.clear();
    }

    /**
     * Returns false when no pattern exists from either source or no "values" table is found;
     * callers ignore the result, and checkPattern later creates an empty map if none was loaded.
     */
    private boolean initData(Dataset dataset) {

        if (dataset.existConstant(PATTERN)) {
            pattern = dataset.getConstantValue(PATTERN);
        } else {
            if (pattern == null) {
                logger.error(DebugController.MODEL, "data tag for pattern not found");
                return false;
            }
        }
        if (dataset.existTable(TABLE_VALUES)) {
            keyToValueMap = dataset.getTableAsMap(TABLE_VALUES);
        }
        if (keyToValueMap == null) {
            logger.error(String.format("Static '%s'-table not provided. Unable to initialize: %s",
                    TABLE_VALUES, this));
            return false;
        }

        return true;
    }

    private boolean initData(Collection<ExpVar> params) {

        keyToValueMapExpVar = createKeyToValueMap(params);
        return true;
    }

    private Map<String, ExpVar> createKeyToValueMap(Collection<ExpVar> params) {
        Map<String, ExpVar> map = new HashMap<>();
        for (ExpVar p : params) {
            map.put(p.id, p);
        }
        return map;
    }

    private List<String>[] getPatternParameters() {
        return StringFormatTool.analysePatternParameters(pattern);
    }

    private boolean checkPattern(String pattern) {
        if (pattern == null)
            return false;

        List<String>[] lists = StringFormatTool.analysePatternParameters(pattern);
        // No '[' means nothing to substitute, so a plain pattern is valid as it stands.
        if (lists == null)
            return true;
        if (lists.length != 3) {
            logger.error(DebugController.DEV, "Unexpected length of list");
            return false;
        }

        updateKeyMapsWithUnknown(lists);
        return true;
    }

    // Adds entries for pattern parameters that are not yet in the values table
    private void updateKeyMapsWithUnknown(List<String>[] lists) {

        if (keyToValueMap == null) {
            keyToValueMap = new HashMap<>();
        }
        // Index order follows analysePatternParameters: 0 holds # keys, 1 holds $ variable ids, 2
        // holds custom field names without prefix. E.g. "[$level]" adds level -> "level", and
        // "[$custom:owner]" adds owner -> "custom:owner", whose placeholder text then matches the
        // pattern.
        for (int i = 0; i < 3; i++) {
            for (String key : lists[i]) {
                // Keys already present, such as those from the values table, are not overwritten.
                if (!keyToValueMap.containsKey(key)) {

                    switch (i) {
                    case 0:
                        keyToValueMap.put(key, PREFIX_CONSTANT + key);
                        break;
                    case 1:
                        keyToValueMap.put(key, key);
                        break;
                    case 2:
                        keyToValueMap.put(key, PREFIX_CUSTOMDATA + key);
                    }
                }
            }
        }
    }

    public String resolvePattern(BaseComponent context) {

        // In table mode only the id form of the id/name pair is returned.
        if (keyToValueMapExpVar == null) {
            String[] strvalue = resolvePattern(context, keyToValueMap);
            if (strvalue != null)
                return strvalue[0];
            else
                return null;
        } else {
            return resolvePatternExp(context, keyToValueMapExpVar);
        }
    }

    public String[] resolvePatternWithName(BaseComponent context) {

        // Always uses keyToValueMap, even in ExpVar mode, so ExpVar mapping tables and valueFromId
        // do not apply here.
        String[] strvalue = resolvePattern(context, keyToValueMap);

        if (strvalue != null) {
            logger.debug("recalculateValue - new value (id/name) = {}/{}", strvalue[0], strvalue[1]);
            return strvalue;
        } else
            return null;
    }

    // Resolves the pattern once with the variables' ids and once with their names
    private String[] resolvePattern(BaseComponent context, Map<String, String> table) {

        String idValue = pattern;
        String nameValue = new String(pattern);

        if (table == null)
            return new String[] { idValue, nameValue };

        for (Map.Entry<String, String> entry : table.entrySet()) {

            String key = entry.getKey();
            String varName = entry.getValue();

            // The table value, not the key, names the source and forms the placeholder text.
            String[] varValue = determineValue(context, varName);
            if (varValue == null) {
                // An unknown state variable leaves its placeholder in place rather than failing
                // the whole pattern.
                continue;
            }

            // Example: for "lamp.[$power]", where power's value has id "ON" and name "On", the
            // results are "lamp.ON" and "lamp.On"; every occurrence is replaced.
            idValue = StringUtils.replaceInString(idValue, "[$" + varName + "]", varValue[0]);
            nameValue = StringUtils.replaceInString(nameValue, "[$" + varName + "]", varValue[1]);
            logger.debug("resolvePattern - new value (id/name) = {}/{}", idValue, nameValue);
        }

        return new String[] { idValue, nameValue };
    }

    // Replaces each [$key] with the id or name of its variable, mapped through the value mapping table
    private String resolvePatternExp(BaseComponent context, Map<String, ExpVar> table) {

        String result = pattern;

        for (Map.Entry<String, ExpVar> entry : table.entrySet()) {

            String key = entry.getKey();
            ExpVar var = entry.getValue();

            int idOrName = var.valueFromId ? 0 : 1;

            String[] varValue = determineValue(context, var.varId);
            if (varValue == null) {
                continue;
            }

            // Example: ExpVar("lvl", "volume", false) with a table mapping "High" to "3": volume's
            // value name "High" becomes "3", so "vol[$lvl]" turns into "vol3".
            String mappedValue = lookupInTable(var, varValue[idOrName]);

            // Here the placeholder uses the ExpVar id, while varId names the source.
            result = StringUtils.replaceInString(result, "[$" + key + "]", mappedValue);
        }

        return result;
    }

    private String lookupInTable(ExpVar exp, String s) {
        String val = s;
        Table mappingTable = exp.getValueMappingTable();
        if (mappingTable != null) {
            // Values absent from the table, or no table at all, pass through unchanged.
            if (mappingTable.containsKey(s)) {
                val = mappingTable.lookup(s);
            }
        }
        return val;
    }

    private String[] determineValue(BaseComponent context, String key) {

        // Returns an {id, name} pair; custom fields and literals use the same text in both slots.
        if (key.startsWith(PREFIX_CUSTOMDATA)) {

            // Get value from custom data
            String customfield = key.substring(PREFIX_CUSTOMDATA.length());

            String customvalue = context.getWorld().getManager().getCustomDataHandler().getCustomField(customfield);

            logger.debug("determineValue - found value={} for customdata key={}", customvalue, customfield);
            return new String[] { customvalue, customvalue };

        } else if (key.startsWith(PREFIX_CONSTANT)) {

            // Get value from constant
            String constantvalue = key.substring(PREFIX_CONSTANT.length());

            return new String[] { constantvalue, constantvalue };

        } else {
            // Get value from state variable

            StateControl svar = context.getStateVector().getControl(key);

            if (svar == null) {
                logger.error("variable not found {}", key);
                // null tells both callers to skip this entry.
                return null;
            }

            return new String[] { svar.getValue().getID(), svar.getValue().getName() };
        }
    }

    /**
     * One ExpVar-mode placeholder: id is the text inside [$...], and varId is the key given to
     * determineValue, so it may carry the custom: or constant: prefix. valueFromId picks the
     * value's id over its name, and the optional table maps the chosen value.
     */
    static public class ExpVar {

        private String id;
        private String varId;
        private boolean valueFromId;
        private Table table;

        public ExpVar(String id, String varId, boolean valueFromId) {

            this.id = id;
            this.varId = varId;
            this.valueFromId = valueFromId;
        }

        public String getId() {
            return id;
        }

        public String getVarId() {
            return varId;
        }

        public boolean valueFromId() {
            return valueFromId;
        }

        public void setValueMappingTable(Table table) {
            this.table = table;
        }

        public Table getValueMappingTable() {
            return table;
        }

        @Override
        public String toString() {
            return "[id=" + id + ",varId=" + varId + "]";
        }
    }
}
