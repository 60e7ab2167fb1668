/*
 * Works out the starting value string of a state variable from the init id in its StateData. The
 * public getInitValue checks for null data and a null init id. The private overload then branches
 * on the id's prefix: it reads a world variable, a custom data field, a constant or table entry
 * from the holder's extra dataset, or a table row keyed by the variable's own id. A pullinit
 * prefix yields null, and any other string is returned unchanged as a constant. Each failed lookup
 * is logged and gives null, so callers read null as "no init value".
 */
package com.milaren.core.state;

import com.milaren.core.api.Dataset;
import com.milaren.core.proto.StateData;
import com.milaren.core.system.CustomDataHandler;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Helper class which handles the part of resolving the initvalue for a statevar.
 *
 */
public class InitValueHandler {

    private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.InitValueHandler");

    /**
     * Prefixes are tested in the order of the branches below, and the world prefix has a single
     * colon while the others have two; a string matching none of them is taken literally.
     */
    private static final String PREFIX_WORLD = "world:";
    private static final String PREFIX_CUSTOM = "custom::";
    private static final String PREFIX_PULLINIT = "pullinit::";
    private static final String PREFIX_LOCALDATA = "localdata::";
    private static final String PREFIX_LOOKUP = "lookup::";

    /**
     * A leading # names a table in the holder's extra data, and the row key is always the
     * variable's own id.
     */
    private static final String PREFIX_TABLE = "#";



    /**
     * Null data is logged as an error and gives null, while a null initId quietly gives null;
     * otherwise the prefix dispatch produces the result.
     */
    public static String getInitValue(StateData data, StateVector svec) {

        if (data==null) {
            logger.error("data object was unexpectedly null");
            return null;
        }

        String initID = data.initId;


        if (initID == null) return null;

        return getInitValue(initID, data, svec);
    }



    /**
     * For example, "world:speed" reads the world variable speed, "#colors" reads row data.getID()
     * of table colors, and "42" comes back as is. Every prefixed form except pullinit reaches
     * through svec to its holder.
     */
    private static String getInitValue(String initstr, StateData data, StateVector svec) {

        /*************************
        world:varname   - take the value of the variable "varname" in world scope
        custom::fieldname   - looks up fieldname in the custom data, and uses it as init value
         *************************/

        if (initstr.startsWith(PREFIX_WORLD)) {
            String rest = initstr.substring(PREFIX_WORLD.length());

            logger.debug(DebugController.NOTE,"Initvalue scoping to world variable {}", rest);
            return getWorldVarValue(rest, svec);

        }
        else if (initstr.startsWith(PREFIX_CUSTOM)) {
            String rest = initstr.substring(PREFIX_CUSTOM.length());
            CustomDataHandler customhandler = svec.getHolder().getWorld().getManager().getCustomDataHandler();
            logger.debug(DebugController.NOTE, "Initvalue on '{}' from customfield '{}'", data.getID(), rest);
            String field = customhandler.getCustomField(rest);
            if (field==null) {
                logger.error("Initvalue on '{}' specified to be the customdata '{}'. Not found", data.getID(), rest);
                return null;
            }
            return field;
        }
        else if (initstr.startsWith(PREFIX_PULLINIT)) {
            return null; // no init value is resolved here
        }
        else if (initstr.startsWith(PREFIX_LOOKUP) || initstr.startsWith(PREFIX_LOCALDATA)) {
            // null if not found
            String rest = initstr.substring(initstr.indexOf("::")+2);
            logger.debug(DebugController.NOTE, "looking up initvalue in data : {}", rest);
            // Both lookup:: and localdata:: cut everything up to the first "::", so
            // "localdata::size" and "lookup::size" both resolve the constant size in the holder's
            // extra data.
            Dataset set = svec.getHolder().getExtraData();
            if (set==null) {
                logger.error("'localdata' specified but no extradata on {}", svec.getHolder());
                return null;
            }
            return getValueFromData(set, rest, data.getID() );
        }
        else if (initstr.startsWith(PREFIX_TABLE)) {
            // Unlike the lookup forms, the remainder here is only a table name; there is no entry
            // part to parse.
            String rest = initstr.substring(PREFIX_TABLE.length());
            logger.debug(DebugController.NOTE, "looking up initvalue in table : {}", rest);
            Dataset set = svec.getHolder().getExtraData();
            if (set==null) {
                logger.error("'localdata' specified but no extradata on {}", svec.getHolder());
                return null;
            }
            return getValueFromTable(set, rest, data.getID() );
        }

        // just an ordinary constant:

        return initstr;
    }



    /**
     * Returns the id of the current value of the named variable in the world component's state
     * vector, or null with an error if that vector does not report it as available.
     */
    private static String getWorldVarValue(String var, StateVector svec) {

        StateVector svWorld = svec.getHolder().getWorld().getWorldComponent().getStateVector();
        if (!svWorld.isAvailable(var)) {
            logger.error("could not find the world variable {}", var);
            return null;
        }
        return svWorld.getControl(var).getValue().getID();

    }


    /**
     * Without '#', datastr names a constant in the dataset. With '#', it is split at the first '#'
     * into row key and table. "red#colors" reads row red of table colors, while "#colors" uses id
     * as the row, the same as the table-prefix form.
     */
    private static String getValueFromData(Dataset set, String datastr, String id) {

        String value;
        int ind = datastr.indexOf('#');
        if (ind<0) {
            // No # - just one sequence provided.
            value = set.getConstantValue(datastr);
        }
        else {
            String entry = datastr.substring(0, ind);
            String table = datastr.substring(ind+1);

            if (entry.length()==0) {
                entry = id; // empty means 'look up with my own ID as key'
            }

            value = set.lookupInTable(table, entry);
        }
        if (value==null) {
            logger.error("'inittable' specified but not found : {}", datastr);
            return null;
        }
        return value;
    }

    /**
     * The table is looked up with entry as its row key; a missing value is logged and passed on as
     * null.
     */
    private static String getValueFromTable(Dataset set, String table, String entry) {

        String value = set.lookupInTable(table, entry);
        if (value==null) {
            logger.error("'inittable' specified but not found : {}",table);
            return null;
        }
        return value;
    }
}
