package com.milaren.script.statement;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract class used to get attributes from specific objects
 */
public abstract class OutputAttribute {

    private static final org.slf4j.Logger logger =
        org.slf4j.LoggerFactory.getLogger(
            "com.milaren.script.statement.OutputAttribute"
        );

    /**
     * Get the attribute values for all attributes
     * @param object The object you are interested in
     * @return An array of arrays of attribute keys and values.
     *         attr[i][0] is the key of the i'th entry,
     *         attr[i][1] is the value of the i'th entry and
     *         attr[i][2] is the readable name of the i'th entry
     */
    public Object[][] getAttributes(Object object) {
        String[][] ss;

        ss = getAllAttributes();

        // One row per declared attribute with three columns: key, value and readable name.
        Object[][] obj = new Object[ss.length][3];

        // The try wraps the whole loop. If one lookup throws, the rows from that one onward keep
        // nulls, and the partly filled array is still returned.
        try {
            for (int i = 0; i < ss.length; i++) {
                obj[i][0] = ss[i][0];
                // Column 1 holds the list returned by getAttribute, not a single string.
                obj[i][1] = getAttribute(ss[i][0], object);
                obj[i][2] = ss[i][1];
            }
        } catch (Exception ex) {
            logger.error("unexpected error", ex);
        }
        return obj;
    }

    /**
     * @return An array of arrays containing all attributes available
     *         the first component of the subarrays is the key of
     *         the attribute, this value is returned by getAttributes().
     *         The second component of the subarrays is the name of the attribute
     *         this value can be used in the GUI as user readable name.
     *
     */

    public abstract String[][] getAllAttributes();

    /**
     * @param att   attribute name
     * @param object The object you are interested in
     * @return list of attribute settings
     */
    public abstract List<String> getAttribute(String att, Object object);

    /**
     * Find out, which one of the command parameters correspond to the command
     * request
     *
     * @param command   Name of the command
     * @param commandsAll   Commands
     * @return command number
     */
    protected static int findCommandType(String command, String[][] commandsAll) {
        // Compares the first column only, exact and case sensitive. The first match wins, and -1
        // means the key is unknown.
        for (int i = 0; i < (commandsAll).length; i++) {
            if ((commandsAll[i][0]).equals(command)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * remove tabs from given string
     *
     * @param text String
     *
     * @return input String text without tabs
     */
    protected static String removeTabs(String text) {
        // Removes only tab characters; spaces and line breaks stay.
        return text.replace("\t", "");
    }


    /**
     * Static helper method that returns the first element of
     * a collection
     *
     * @param domain  Collection
     *
     * @return First element of collection
     */
    protected static final <T> T firstOf(Collection<T> domain) {
        // The collection must not be empty; an empty one makes next() throw
        // NoSuchElementException.
        return domain.iterator().next();
    }


    /**
     * Static helper method that returns the last element of
     * a collection
     *
     * @param domain   Collection
     *
     * @return Last element of collection
     */
    protected static final <T> T lastOf(Collection<T> domain) {
        // Walks the whole collection, so the cost grows with its size. An empty collection gives
        // null.
        Iterator<T> iterator = domain.iterator();
        T end = null;
        while (iterator.hasNext()) {
            end = iterator.next();
        }
        return end;
    }
}
