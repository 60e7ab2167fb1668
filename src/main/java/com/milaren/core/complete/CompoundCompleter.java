/*
 * Runs a list of other completers, by ID through the manager's CompleteController, as though they
 * were one completer. The list comes from the dataset list "completers", or otherwise from every
 * other registered completer, and is reordered by the optional "order" table. It is built once on
 * first use and then cached. Each operation first checks completerRunning, so a cycle that leads
 * back to this completer ends with false instead of recursing without end. Child results are
 * copied into this completer's messages, and an "Ok" message is added when every child passed.
 */
package com.milaren.core.complete;

import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompoundCompleter extends CompleterSkeleton {

    private static final Logger logger = LoggerFactory.
        getLogger("com.milaren.core.complete.CompoundCompleter");

    private static final String LIST_SOURCE = "completers";

    private static final String TABLE_ORDER = "order";

    /**
     * Set only in initCompleterList, so getCompleterList must run before this field is used, as
     * the run methods do.
     */
    private CompleteController controller = null;

    /**
     * Null means the list has not been built yet. Once built, it is never rebuilt.
     */
    private List<String> orderedCompleterList = null;

    /**
     * True for the duration of one operation on this instance, so a nested call on the same
     * instance sees true and returns false.
     */
    private boolean completerRunning = false;
    
    /**
     * Loads the list of completer and stores it in completerList.
     * If a completerList exists then the getter is getCompleterList
     * @return the list of completer to execute
     */
    protected final List<String> getCompleterList() {
        if (orderedCompleterList == null) {
            initCompleterList();
        }
        return orderedCompleterList;
    }

    /**
     * When the dataset gives no "completers" list (null), all other registered completers are
     * used. An empty list is kept as it is and runs nothing.
     */
    private void initCompleterList() {
        controller = getManager().getCompleteController();
        List<String> completerList =
            getData().getListAsStrings(LIST_SOURCE);
        if (completerList == null) {
            logger.debug(DebugController.INFOOLD,
                "No source list found, running all completers");
            completerList = getAllOtherCompleters();
        }
        Map<String, String> table = getData().getTableAsMap(TABLE_ORDER);
        if (table != null) {
            orderedCompleterList = sortCompleterList(completerList, table);
        } else {
            orderedCompleterList = completerList;
        }
    }

    /**
     * Gives each ID an integer order and sorts by it. Table values that parse become the order,
     * and unparsable ones are logged and their IDs dropped. Listed IDs without a table entry get
     * increasing values, in list order, starting one past the highest table value. Table IDs that
     * are not in the list are also included. Example: table {a=2, b=0} and list [a, c, d] give c=3
     * and d=4, so the order is b, a, c, d.
     */
    private List<String> sortCompleterList(
            final List<String> completerList,
            final Map<String, String> table) {
        final HashMap<String, String> completerToOrder = new HashMap<String, String>();
        // With an empty or wholly unparsable table maxValue stays -1, so the unlisted IDs are
        // numbered -1, 0, 1 and so on.
        int maxValue = -1;
        for (String orderedCompleter : table.keySet()) {
            String orderValue = table.get(orderedCompleter);
            try {
                int val = Integer.parseInt(orderValue);
                // maxValue is the next free order value after the highest one
                if (val + 1 > maxValue) {
                    maxValue = val + 1;
                }
                completerToOrder.put(orderedCompleter, orderValue);
            } catch (NumberFormatException e) {
                logger.error(
                    "Unexpected output in order ordertable for completer "
                        + getID(), e);
            }
        }
        Iterator<String> completers = completerList.iterator();
        while (completers.hasNext()) {
            String completer = completers.next();
            if (!completerToOrder.containsKey(completer)) {
                completerToOrder.put(completer, "" + maxValue);
                maxValue++;
            }
        }
        ArrayList<String> orderList = new ArrayList<String>();
        Iterator<String> keys = completerToOrder.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            orderList.add(key);
        }
        // Equal order values keep the HashMap's iteration order, which is unspecified. Every
        // stored value is a parsed or generated integer, so valueOf cannot fail here.
        Collections.sort(orderList, new Comparator<String>() {
            public int compare(final String a, final String b) {
                return Integer.valueOf(completerToOrder.get(a))
                    .compareTo(Integer.valueOf(completerToOrder.get(b)));
            }
        });
        List<String> orderedCompleterList = new ArrayList<String>();
        Iterator<String> sortedKeys = orderList.iterator();
        while (sortedKeys.hasNext()) {
            orderedCompleterList.add(sortedKeys.next());
        }
        return orderedCompleterList;
    }

    private List<String> getAllOtherCompleters() {
        List<String> filteredIDs =
            new ArrayList<String>(controller.getCompleterIDs());
        // Removes this completer's own ID so that running all completers does not call itself.
        filteredIDs.remove(getID());
        return filteredIDs;
    }

    /* (non-Javadoc)
     * @see com.milaren.core.complete.CompleterSkeleton#isCompleteSupported()
     */
    @Override
    public boolean isCompleteSupported() {
        if (completerRunning) {
            logger.error("The completer " + getID()
                + " is already active, please check for cyclic dependencies");
            return false;
        }
        // Reports support if at least one listed child supports the check. An empty list gives
        // false.
        completerRunning = true;
        Iterator<String> iter = getCompleterList().iterator();
        boolean flag = false;
        while (iter.hasNext()) {
            String id = iter.next();
            if (getManager().getCompleteController().isCompleteSupported(id)) {
                flag = true;
            }
        }
        completerRunning = false;
        return flag;
    }

    /* (non-Javadoc)
     * @see com.milaren.core.complete.CompleterSkeleton#doCompleteSupported()
     */
    @Override
    public boolean doCompleteSupported() {
        if (completerRunning) {
            logger.error("The completer " + getID()
                + " is already active, please check for cyclic dependencies");
            return false;
        }
        completerRunning = true;
        Iterator<String> iter = getCompleterList().iterator();
        boolean flag = false;
        while (iter.hasNext()) {
            String id = iter.next();
            if (getManager().getCompleteController().doCompleteSupported(id)) {
                flag = true;
            }
        }
        completerRunning = false;
        return flag;
    }

    /* (non-Javadoc)
     * @see com.milaren.core.complete.CompleterSkeleton#isComplete()
     */
    @Override
    public boolean isComplete() {
        if (completerRunning) {
            logger.error("The completer " + getID()
                + " is already active, please check for cyclic dependencies");
            return false;
        }
        completerRunning = true;
        boolean flag = true;
        Iterator<String> iter = getCompleterList().iterator();
        while (iter.hasNext()) {
            String completeid = iter.next();
            if (getManager().getCompleteController()
                    .isCompleteSupported(completeid)) {
                // controller.isComplete clears the child's messages and hands it the current
                // context before running it.
                boolean result = controller.isComplete(completeid);
                if (!result) {
                    // A failure does not stop the loop, so the remaining children still run and
                    // add their messages.
                    flag = false;
                }
                MessageHolder eachresult =
                    controller.getResult(completeid);
                addMessages(eachresult);
            }
        }
        if (flag) {
            // Added only when every supported child passed, which includes the case where no child
            // was supported.
            addMessage("oktext", null, "Ok");
        }
        // Reset so that the next top-level call on this instance can run.
        completerRunning = false;
        return flag;
    }

    /* (non-Javadoc)
     * @see com.milaren.core.complete.CompleterSkeleton#doComplete()
     */
    @Override
    public boolean doComplete() {
        if (completerRunning) {
            logger.error("The completer " + getID()
                + " is already active, please check for cyclic dependencies");
            return false;
        }
        completerRunning = true;
        // Follows the same flow as isComplete, using each child's apply operation.
        Iterator<String> iter = getCompleterList().iterator();
        boolean flag = true;
        while (iter.hasNext()) {
            String id = iter.next();
            if (getManager().getCompleteController()
                    .doCompleteSupported(id)) {
                boolean ok = controller.doComplete(id);
                if (!ok) {
                    flag = false;
                }
                MessageHolder eachresult = controller.getResult(id);
                addMessages(eachresult);
            }
        }
        if (flag) {
            addMessage("oktext", null, "Ok");
        }
        completerRunning = false;
        return flag;
    }

}
