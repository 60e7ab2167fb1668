package com.milaren.core.system;

import com.milaren.core.proto.CustomSystemData;
import com.milaren.util.debug.DebugController;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the current custom fields of a DF. Launch parameters are kept apart and written back on
 * every reset, launch and reassert, so they override loaded and set values.
 */
public final class CustomDataHandler {
    private static final Logger logger = LoggerFactory.getLogger(CustomDataHandler.class);
    
    private static final String DF_IS_SYSTEM_ERROR = "df_is_system_error";
    private static final String DF_IS_INVALID = "df_is_invalid";
    private static final String DF_IS_ILLEGAL = "df_is_illegal";

    private CustomSystemData data = null;

    /**
     * Container for all custom information loaded/saved from DF
     */
    private final Map<String, String> currentparameters = new HashMap<>();

    /**
     * Collection of parameters passed to the assembly from runtime during the last launch.
     * These parameters will override any parameter contained in the data source.
     */
    private final FieldSet launchparameters = new FieldSet(FieldSet.DATASET_LAUNCH);
    /**
     * Records what loadField read from the data source. On a duplicate key it keeps the first
     * value.
     */
    private final FieldSet loadedparameters = new FieldSet(FieldSet.DATASET_LOADED);

    //CONSTRUCTOR /////////////////////////////////////////////////////////////////////////////
    /**
     * Create a new CustomDataHandler. 
     */
    public CustomDataHandler() {
    }

    //public methods //////////////////////////////////////////////////////////////////////////
    /**
     * Sets the system data containing the currently loaded data.
     * @param systemFieldData    system data containing all available data
     */
    public void setSystemData(final CustomSystemData systemFieldData) {
        this.data = systemFieldData; // should not really be needed, as data should be set again during each load procedure
    }

    /**
     * Reset flag for previously loaded data and previously set fields
     */
    public void reset() {
        // Clearing must come before reasserting, so that launch parameters survive a reset while
        // everything else is dropped.
        clearCustomFields();

        //FEATURE DEV: if fields were already loaded, they should now be re-loaded from dataset (if set)
        assertLaunchParameters();
    }

    /**
     * Remove all fields defined on the datarecord
     */
    private void clearCustomFields() {
        currentparameters.clear();
        loadedparameters.clear();
    }

    /**
     * Updates currently loaded data with parameters from launch data. This needs to be done if
     * parameters change during execution (not done automatically since there might be any number of 
     * methods modifying it, need to control this from the outside).
     */
    public void reassertLaunchData() {
        assertLaunchParameters();
    }

    //get methods /////////////////////////////////////////////////////////////////////////////
    public Map<String, String> getCopyOf() {
        // This is a snapshot: later changes to the handler do not show in it, and changes to it do
        // not reach the handler.
        return new HashMap<String, String>(this.currentparameters);
    }
    /**
     * Retrieve from the field set all custom field IDs defined in this DF
     *
     * @return      iterator of custom field IDs
     */
    public Iterator<String> getCustomFieldIDs() {
        // Iterates the live key set. Changing fields during iteration throws
        // ConcurrentModificationException, and remove on the iterator deletes the field.
        return this.currentparameters.keySet().iterator();
    }

    /**
     * Retrieve a custom field defined for this DF, returns null if not found
     */
    public String getCustomField(final String id) {
        return currentparameters.get(id);
    }

    public boolean existCustomField(final String id) {
        return this.currentparameters.containsKey(id);
    }

    /**
     * Set a custom field. Any field set will overwrite any field set before or loaded from data source.
     * Fields set here are used when saving current data.
     */
    public void setCustomField(final String id, final String value) {
        // The stored value has quotes, '&', '<' and '>' stripped, while the log shows the raw
        // value.
        String result = normalizeString(value);
        Object ret = currentparameters.put(id, result);
        if (ret != null) {
            logger.trace(DebugController.MARK, "overriding old customfield '{}' with new value '{}'", id, value);
        }
    }

    /**
     * Writes all modifiable fields with their current values to a string buffer dataset for saving to the data source
     */
    public String writeFields() {
        // Uses the HashMap.toString form, e.g. "{id1=a, id2=b}", in no fixed order.
        return this.currentparameters.toString();
    }

    public String remove(String key) {
        return this.currentparameters.remove(key);
    }

    /**
     * Set fields storing the state of the configuration (as defined by a Designer's Assistent)
     */
    public void setConfigurationStateFields(final String illegal, final String invalid, final String system) {
        setCustomField(DF_IS_ILLEGAL, illegal);
        setCustomField(DF_IS_INVALID, invalid);
        setCustomField(DF_IS_SYSTEM_ERROR, system);
    }

    /**
     * <p>Initializes internal set of fields used whenever the data for this DF is loaded from the data source. The field 
     * data can be encoded in the string as an ordered set or parameters, where each parameter is separated by a closing 
     * bracket. Encoded parameters should contain the id and the value, separated by a comma without any intermediate space.</p>
     * 
     * @param launchdata    parameterlist coded as follows: ('id1',value1')('id2','value2') ... 
     */
    public void setLaunchData(final String launchdata) {
        // A null string keeps the previous launch parameters, and an empty string replaces them
        // with none. Either way they are then applied to the current fields.
        HashMap params = parseParameterList(launchdata);
        launchparameters.setFields(params);
        assertLaunchParameters();
    }

    private static HashMap parseParameterList(final String parametersString) {
        if (parametersString != null) {
            HashMap table = new HashMap();
            // Splitting on ')' gives tokens like "('id1','v1'". The first character is skipped as
            // the opening bracket and the quotes are stripped, so "('id1','v1')" yields id1 -> v1.
            StringTokenizer st = new StringTokenizer(parametersString, ")");

            while (st.hasMoreTokens()) {
                String nxtToken = st.nextToken();
                int index = nxtToken.indexOf(",");
                // A token with no comma, or whose comma is its first character, is logged and
                // skipped.
                if (index <= 0) {
                    logger.error("wrong format for launchdata parameter : {}", nxtToken);
                } else {
                    String key = normalizeString(nxtToken.substring(1, index));
                    // Everything after the first comma is the value, so a value may contain commas
                    // but a key may not.
                    String value = normalizeString(nxtToken.substring(index + 1, nxtToken.length()));
                    table.put(key, value);
                }
            }
            return table;
        }
        return null;
    }

    /**
     * Takes all parameter values in the currently used launch data set and asserts them for the current data. This is 
     * done over using the setCustomField method. This allows parameter overriding since 
     * the setCustomField method always overwrites existing values. 
     */
    private void assertLaunchParameters() {
        final Iterator iter = launchparameters.getFields();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            String value = launchparameters.getField(key);
            setCustomField(key, value);
        }
    }

    // data loading methods //////////////////////////////////////////////////////

    public void resetLoadedData() {
        this.loadedparameters.clear();
    }

    /**
     * Unlike setCustomField, this stores the value without normalizing it and replaces any current
     * value.
     */
    public void loadField(final String key, final String value) {
        this.currentparameters.put(key, value);
        this.loadedparameters.addField(key, value);
    }

    /**
     * Removes quote, ampersand and angle bracket characters from the string.
     */
    private static String normalizeString(final String s) {
        // Null, empty and whitespace-only strings are returned unchanged. For example, "O'Neil
        // <b>" becomes "ONeil b".
        if ((s == null) || s.trim().equals("")) {
            return s;
        } else {
            final StringBuffer b = new StringBuffer();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '\'':
                    case '"':
                    case '&':
                    case '<':
                    case '>':
                        break;
                    default:
                        b.append(c);
                }
            }
            return b.toString();
        }
    }

    /**
     * Removes all custom and loaded fields held by this handler.
     */
    public void cleanUp() {
        // Unlike reset, this does not reapply the launch parameters afterwards.
        clearCustomFields();
    }

    private class FieldSet {

        private final String setid;
        public final static String DATASET_LAUNCH = "launch";
        public final static String DATASET_LOADED = "loaded";
        private HashMap fields;

        FieldSet(final String settype) {
            this.fields = new HashMap();
            this.setid = settype;
        }

        public String getField(final String id) {
            return (String) this.fields.get(id);
        }

        /**
         * On a duplicate id the existing value is kept and the error is only logged.
         */
        public void addField(final String id, final String value) {
            String oldvalue = getField(id);
            // detect duplicate fields but leave processing up to user
            if (oldvalue != null) {
                logger.error("field '{}' already found on fieldset : {}", id, this.setid);
            } else {
                this.fields.put(id, value);
            }
        }

        public Iterator getFields() {
            return this.fields.keySet().iterator();
        }

        /**
         * The map is taken over by reference, not copied.
         */
        public void setFields(final HashMap params) {
            if (params == null) {
                return;
            }
            this.fields = params;
        }

        public void clear() {
            this.fields.clear();
        }
    }

    /**
     * Returns null when the launch data did not define refvar.
     */
    public String getLaunchParameter(final String refvar) {
        return this.launchparameters.getField(refvar);
    }
}
