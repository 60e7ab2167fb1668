package com.milaren.customerSpecific.gis;

import com.milaren.core.ComponentState;
import com.milaren.core.api.Component;
import com.milaren.core.state.BaseVar;
import com.milaren.core.state.RoleVar;
import com.milaren.core.state.ValueStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * GIS complete function that makes sure the bay names have been set by the
 * user and are unique.
 */
public class ABBCompleteBayNames extends ABBComplete {

    public static final String DATA_VAR_BAY = "var_bay";
    public static final String DATA_VAR_BAYNAME = "var_bayname";

    private String VAR_BAY = "bay";
    private String VAR_BAYNAME = "GIS_BAY_NAME";

    public static final String MSG_1 = "Name for component [$1] is the default value ([$2]). The value must be set by the user";
    public static final String MSG_2 = "Duplicate bay names found. [$1] bays have the name \"[$2]\". The bays are [$3]";
    public static final String MSG_3 = "Changed the name of [$1] from [$2] to [$3]";

    private List<NameVarPair> bayNames = null;
    private Map<String, List<NameVarPair>> duplicateNames = null;

    protected void init() {
        VAR_BAY = getConstantValue(DATA_VAR_BAY, VAR_BAY);
        VAR_BAYNAME = getConstantValue(DATA_VAR_BAYNAME, VAR_BAYNAME);
    }

    public boolean isComplete() {
        initBayNames();
        return checkNames();
    }

    public boolean doComplete() {
        initBayNames();
        return fixNames();
    }

    public boolean isCompleteSupported() {
        return true;
    }

    public boolean doCompleteSupported() {
        return true;
    }

    /**
     * Add a name to the BayNames list and to the duplicateNames map if it
     * was a duplicate.
     * 
     * @param name name of the bay
     * @param var corresponding name var
     */
    private void addBayName(String name, BaseVar var) {
        NameVarPair other;
        NameVarPair nvp = new NameVarPair(name, var);

        // Scanning from newest to oldest makes the first match the latest duplicate. For example,
        // names "A", "a", "A" get counts 1, 2 and 3 and share the key "a".
        for (int i = bayNames.size() - 1; i >= 0; i--) {
            other = (NameVarPair) bayNames.get(i);
            if (nvp.equals(other)) {
                // Lowercased because equals ignores case, so one group holds all spellings.
                String key = nvp.name.toLowerCase();
                List<NameVarPair> value = new ArrayList<NameVarPair>();

                // On the first repeat the earlier entry joins a new group with count 1. Later
                // repeats extend the group already stored under the key.
                if (other.count == 0) {
                    other.count = 1;
                    value.add(other);
                } else {
                    value = (List<NameVarPair>) duplicateNames.get(key);
                }

                nvp.count = other.count + 1;
                value.add(nvp);
                duplicateNames.put(key, value);
                break; // the latest match already holds the highest count
            }
        }

        bayNames.add(nvp);
    }

    /**
     * Initiate the bayNames and duplicateNames lists.
     */
    private void initBayNames() {

        // Rebuilt on every call, so isComplete and doComplete each see the current names.
        bayNames = new ArrayList<NameVarPair>();
        duplicateNames = new HashMap<String, List<NameVarPair>>();

        //Find gis-component, then first bay:
        Component first = getLeftmostBay();

        ComponentState current = (ComponentState) first;
        BaseVar var;
        String name;

        while (current != null) {
            // we want to check if it has a bay first, if not we should always 
            // be able to get the next bay
            RoleVar bayVar = (RoleVar) current.getStateVector().getVar(VAR_BAY);
            // Holders without a bay add no name but still advance to the next bay holder on the
            // right.
            if (bayVar != null && !bayVar.isNone()) {
                Component comp = bayVar.getComponentValue();
                var = comp.getStateVector().getVar(VAR_BAYNAME);
                name = var.getValue().getID();
                addBayName(name, var);

                //get next bay
                current = (ComponentState) getFirstComponent(getNeighbour(current, ABBComplete.DIR_RIGHT),
                        ABBComplete.TOA_BAYHOLDER, ABBComplete.DIR_RIGHT);
            } else {
                // if no bay we want to get the next bay holder from this one
                current = (ComponentState) getFirstComponent(getNeighbour(current, ABBComplete.DIR_RIGHT),
                        ABBComplete.TOA_BAYHOLDER, ABBComplete.DIR_RIGHT);
            }
        }
    }

    /**
     * Checks if all names have been set by the user and that no duplicates
     * exists. Adds an error message for those which have not set a name, and
     * for each group of duplicates found.
     * 
     * @return if the names are correct
     */
    private boolean checkNames() {
        NameVarPair nvp;
        List<NameVarPair> vec;

        boolean flag = true;

        for (int i = 0; i < bayNames.size(); i++) {
            nvp = (NameVarPair) bayNames.get(i);

            //Validity check 1: the name must not still be the default value
            if (nvp.var.getValueStatus() == ValueStatus.INIT) {
                addMessage("1", new String[] { nvp.comp.getID(), nvp.name }, MSG_1);

                flag = false;
            }
        }

        for (Iterator<List<NameVarPair>> iter = duplicateNames.values().iterator(); iter.hasNext();) {
            vec = (List<NameVarPair>) iter.next();
            nvp = (NameVarPair) vec.get(0);
            // One message per group, showing the group size and the spelling of its first entry.
            addMessage("2", new String[] { "" + vec.size(), nvp.name, vec.toString() }, MSG_2);
            flag = false;
        }

        return flag;
    }

    /**
     * Modify the duplicate names by adding -c where c is the count. Adds
     * a message for each variable that was modified which says witch variable
     * it is and what the name was, and what it was changed to.
     * 
     * @return if all modifications succeeded
     */
    private boolean fixNames() {
        NameVarPair nvp;

        boolean flag = true;

        for (int i = 0; i < bayNames.size(); i++) {
            nvp = (NameVarPair) bayNames.get(i);

            //Only duplicates get renamed
            if (nvp.count > 0) {
                // Every member of a group is renamed, including the first. "A", "a", "A" become
                // "A-1", "a-2", "A-3". The message is added even when setValue fails.
                flag &= nvp.var.setValue(nvp.getNewName());
                addMessage("3", new String[] { nvp.comp.getID(), nvp.name, nvp.getNewName() }, MSG_3);
            }
        }

        return flag;
    }

    /**
     * Keeps information about a component, as well as the name and var which
     * it used to keeps track of the bay names when we are trying to find and/or
     * change duplicates.
     */
    private static final class NameVarPair {

        final String name;
        final BaseVar var;
        final ComponentState comp;
        int count;

        NameVarPair(String name, BaseVar var) {
            count = 0;
            this.name = name;
            this.var = var;
            this.comp = (ComponentState) var.getStateVector().getHolder();
        }

        /**
         * Entries with a null name never match, so they are never grouped as duplicates.
         */
        boolean equals(NameVarPair other) {
            if (name == null || var == null || other.name == null || other.var == null)
                return false;

            return name.equalsIgnoreCase(other.name);
        }

        String getNewName() {
            if (count == 0)
                return name;
            return name + "-" + this.count;
        }

        /**
         * Used when the group list is printed into MSG_2.
         */
        public String toString() {
            return comp.getID();
        }
    }
}
