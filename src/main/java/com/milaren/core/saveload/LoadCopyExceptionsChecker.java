package com.milaren.core.saveload;

import com.milaren.core.proto.ModelData;
import com.milaren.core.state.StateVector;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This is a small helper class that checks whether a given state variable is excluded from copying
 * on load for the type of actor of a state vector.
 *
 */
public class LoadCopyExceptionsChecker {
    /** This is the table ID where exceptions are listed. */
    private static final String TABLE_LOAD_COPY_EXCEPTIONS = "loadCopyExceptions";
    /**
     * True when the checker was built disabled; then checkExceptionsFor() does nothing and skip()
     * always returns false.
     */
    private final boolean doNothing;
    /**
     * Map of typeOfActor (as found when creating) -> list of ids of state vector whose copy on load is to be skipped
     */
    private final Map<String, Set<String>> filter; 
    private Set<String> exceptions;

    public LoadCopyExceptionsChecker(boolean doSomething, ModelData model) { 
        this.doNothing = !doSomething;
        this.filter = model.existTable(TABLE_LOAD_COPY_EXCEPTIONS)
                ? convertToMapOfSets(model.getTableAsMap(TABLE_LOAD_COPY_EXCEPTIONS))
                : Collections.emptyMap();
    }

    /**
     * Must run before skip() for each state vector when enabled. A holder that matches several
     * actor types gets the union of their excluded ids.
     */
    public void checkExceptionsFor(StateVector stateVector) {
        if (doNothing) {
            return;
        }
        // A fresh set per call, so ids excluded for the previous state vector are never carried
        // over.
        exceptions = new HashSet<>();
        
        for (Map.Entry<String, Set<String>> each : filter.entrySet()) {
            String typeOfActor = each.getKey();
            if (stateVector.getHolder().isTypeOfActor(typeOfActor)) {
                exceptions.addAll(each.getValue());
            }
        }
    }
    
    /**
     * When enabled, exceptions only exists after checkExceptionsFor(); calling this first throws
     * NullPointerException.
     */
    public boolean skip(String varId) {
        if (doNothing) {
            return false;
        }
        return exceptions.contains(varId);
    }

    /**
     * Takes a map of string -> comma separated string, and converts it to a map of string -> set of strings.
     * @param in Map of string -> comma separated string 
     * @return Map of string -> set of strings
     */
    private Map<String, Set<String>> convertToMapOfSets(Map<String, String> in) { 
        Map<String, Set<String>> result = new HashMap<>(in.size());
        for (Map.Entry<String, String> each : in.entrySet()) {
            String typeOfActor = each.getKey();
            String ids = each.getValue();
            // Ids are not trimmed, so "a, b" yields "a" and " b", and " b" will not match "b".
            String[] split = ids.split(",");
            Set<String> entries = new HashSet<String>(Arrays.asList(split));
            result.put(typeOfActor, entries);
        }
        return result;
    }
}
