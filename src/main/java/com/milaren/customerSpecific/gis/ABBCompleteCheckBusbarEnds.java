/*
 * Validates both ends of the row of bay holders, once per direction. isComplete runs the last_bay
 * check and the empty-bay check for direction 1 and then direction 0. Every failed check adds a
 * numbered message naming the direction and a bay, except a missing empty bay, which is only
 * logged.
 */
package com.milaren.customerSpecific.gis;

import com.milaren.core.api.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This completer checks whether the busbar ends (beginning and end of the rows of bays that are
 * laid side by side) are correctly set.
 * <p/>
 * In each direction there shall be exactly one bay holder with the state variable "last_bay" set to "yes".
 * <p/>
 * In addition, in each direction there shall be no non-empty bay beyond the first empty bay.
 */
public class ABBCompleteCheckBusbarEnds extends ABBComplete {

    private static final Logger logger = LoggerFactory.getLogger(ABBCompleteCheckBusbarEnds.class.getName());

    public static final String CTRL_BAY = "bay";

    public static final String CTRL_LASTBAY = "last_bay";

    public static final String VAL_YES = "yes";

    public static final String VAL_NO = "no";

    public static final String VAL_NONE = "NONE";

    public static final String MSG_1 = "No bayholder with last_bay=true found to the [$1] of [$2]";

    public static final String MSG_2 = "More than one last_bay found to the [$1] of [$2]";

    public static final String MSG_3 = "Found a non-empty bay after an empty bay (to the [$1] of [$2])";

    public static final String MSG_4 = "No bayholders found";

    @Override
    public boolean isComplete() {

        boolean flag = true;

        // With &=, the empty-bay check still runs and reports its messages when the last-bay check
        // has already failed.
        flag &= checkLastBays();
        flag &= checkEmptyBays();

        return flag;
    }

    @Override
    public boolean isCompleteSupported() {
        return true;
    }

    private boolean checkLastBays() {
        // Both directions are evaluated before combining, so a failure on one side does not
        // suppress the other side's messages.
        boolean checkLeft = checkLastBays(1);
        boolean checkRight = checkLastBays(0);
        return checkLeft && checkRight;
    }

    private boolean checkLastBays(final int direction) {

        // The search starts at the GIS component and looks for a bay holder whose last_bay is yes.
        Component first = getFirstComponent(getGISComponent(), "holder.bay", direction, CTRL_LASTBAY, VAL_YES, true);
        if (first == null) {

            // A null result has two causes: no GIS component at all, which gives MSG_4, or no
            // matching holder in this direction, which gives MSG_1.
            if (getGISComponent() == null) {
                addMessage("4", new String[] {}, MSG_4);
                return false;
            }
            addMessage("1", new String[] {DIRECTION_NAME[direction],
                    getGISComponent().getStateVector().getControl("bay:GIS_BAY_NAME").getValue().getID()}, MSG_1);
            return false;
        }
        // When the last match found from first is a different component, a second holder in this
        // direction also has last_bay=yes.
        Component last = getLastComponent(first, "holder.bay", direction, CTRL_LASTBAY, VAL_YES, true);

        if (last != first) {

            addMessage(
                    "2",
                    new String[] { DIRECTION_NAME[direction],
                            first.getStateVector().getControl("bay:GIS_BAY_NAME").getValue().getID() }, MSG_2);
            return false;
        }

        return true;
    }

    private boolean checkEmptyBays() {
        boolean checkLeft = checkEmptyBays(1);
        boolean checkRight = checkEmptyBays(0);
        return checkLeft && checkRight;
    }

    private boolean checkEmptyBays(final int direction) {
        // This finds the first holder whose bay control reads NONE, that is, the first empty bay.
        Component first = getFirstComponent("holder.bay", direction, CTRL_BAY, VAL_NONE, true);
        // This failure is only logged and adds no message, yet it still makes the check fail.
        if (first == null) {
            String gisId = getGISComponent() == null ? " NO GIS COMPONENT FOUND!" : getGISComponent().getID();
                logger.error("Expected an empty bayholder at the end of the line but found none (to the {} of {})", DIRECTION_NAME[direction], gisId);
            return false;
        }
        // The same search with the final flag false starts at the empty holder. Any hit is
        // reported as a non-empty bay following an empty one.
        Component nonEmpty = getFirstComponent(first, "holder.bay", direction, CTRL_BAY, VAL_NONE, false);

        if (nonEmpty != null) {

            addMessage(
                    "3",
                    new String[] { DIRECTION_NAME[direction],
                            nonEmpty.getStateVector().getControl("bay:GIS_BAY_NAME").getValue().getID() }, MSG_3);
            return false;
        }

        return true;
    }

}
