/*
 * Builds text snapshots of a rack's state for debugging and keeps the most recent ones. logState
 * puts a header above status(), prints the result if printing is on, writes it into a state
 * variable named in the controller's supplementary data, and appends it to a bounded queue that
 * getMessages joins. status combines the grid drawn by rackTextVisualization with the toString
 * output of each column, each rack element and the behavior manager. The static slot helper
 * formats a single slot with its role and occupants.
 */
package com.milaren.core.frame.rack;

import com.google.common.collect.EvictingQueue;
import com.milaren.core.ComponentState;
import com.milaren.core.api.Component;
import com.milaren.core.api.Dataset;
import com.milaren.core.api.Role;
import com.milaren.core.state.StateVar;

import java.util.Queue;
import java.util.Set;
import java.util.StringJoiner;

class RackDebugInfoProvider
{
    /**
     * Maximum number of snapshots kept in msgQueue.
     */
    private static final int QUEUE_LIMIT = 30;
    private static final String STATUS_FOR_TEST_FRAMEWORK = "statusForTestFramework";
    /**
     * Guava's EvictingQueue drops its oldest entry when a new one arrives at capacity, so after 31
     * logState calls only the last 30 messages remain.
     */
    private final Queue<String> msgQueue = EvictingQueue.create(QUEUE_LIMIT);

    private final Rack rack;
    private final RackController rackController;
    private final RackNavigator navigator;
    /**
     * Off by default; setPrinting switches echoing of each snapshot to standard output.
     */
    private boolean print = false;

    RackDebugInfoProvider(Rack rack, RackController rackController)
    {
        this.rack = rack;
        this.rackController = rackController;
        // The navigator supplies the slot order that rackTextVisualization walks.
        navigator = new RackNavigator(rack, rackController);
    }

    void logState(String desc)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(desc).append(":").append(System.lineSeparator())
            .append("-----------------------------").append(System.lineSeparator())
            .append(status());
        String msg = sb.toString();

        if(print) {
            System.out.println(msg);
        }

        populateStatusForCustomTestFramework(msg);
        addLog(msg);
    }


    /**
     * Populate one of the special purpose variables in this component
     * that can be referenced to look for status in the custom test
     * framework
     */
    private void populateStatusForCustomTestFramework(String msg)
    {
        // Does nothing unless supplementary data exists and defines the constant; the constant's
        // value is the ID of the owner variable that receives the message.
        if(rackController.data.hasSupData()) {
            Dataset extraData = rackController.data.getSupData();

            if (extraData.existConstant(STATUS_FOR_TEST_FRAMEWORK)) {
                String statusVarId = extraData.getConstantValue(STATUS_FOR_TEST_FRAMEWORK);
                StateVar statusVar = RackController.getVar(rackController.getOwner(), statusVarId);
                statusVar.setValue(msg);
            }
        }
    }

    public String getMessages()
    {
        StringBuilder sb = new StringBuilder();
        // Messages come out oldest first, each followed by a line separator.
        for(String m : msgQueue) {
            sb.append(m).append(System.lineSeparator());
        }

        return sb.toString();
    }

    public String status()
    {
        StringBuilder sb = new StringBuilder();

        sb.append(rackTextVisualization());
        sb.append(System.lineSeparator());
        sb.append(System.lineSeparator());

        for(Rack.Column c : rack.getColumns()) {
            sb.append(c)
                .append(System.lineSeparator());
        }

        for(ComponentState comp : rackController.getRackComponents()) {
            RackElement elm = rackController.getRackElement(comp);
            sb.append(elm)
                .append(System.lineSeparator());
        }

        sb.append(rackController.getBehaviorManager());

        return sb.toString();
    }

    void addLog(String msg) {
        msgQueue.add(msg);
    }

    public String rackTextVisualization()
    {
        StringBuilder sb = new StringBuilder(32);
        // Slot numbers are zero-padded to the digit count of the total slot count. For example, 4
        // columns by 5 rows gives 20, so the width is 2 and slot 3 prints as "03".
        final int numberLength = String.valueOf(rack.getColumnCount() * rack.getRowCount()).length();
        int count = 0;
        for(Rack.Slot s : navigator.slotIterable(Axis.X)) {
            // Every getColumnCount-th slot after the first starts a new line, so with 4 columns
            // the 5th, 9th and 13th slots begin lines.
            if(count % rack.getColumnCount() == 0 && count > 0) {
                sb.append(System.lineSeparator());
            }
            String state = " ";
            // Cell marker: "X" when more than one role occupies the slot, "x" when it is occupied
            // otherwise, blank when free.
            if(s.occupationCount() > 1) {
                state = "X";
            } else if (s.isOccupied()) {
                state = "x";
            }

            sb.append(String.format("%0" + numberLength + "d", s.slotNo));
            // Square brackets mark available slots and braces unavailable ones, e.g. "07[x] "
            // versus "12{ } ".
            sb.append(s.isAvailable() ? "[" : "{");
            sb.append(state);
            sb.append(s.isAvailable() ? "] " : "} ");
            count++;
        }

        return sb.toString();
    }

    /**
     * Returns "SlotNN (R:<role id> <component> O:<occupants>)", or fixed error text when the slot
     * has no role.
     */
    static String slot(Rack.Slot slot)
    {
        Role role = slot.getRole();
        Set<Role> occupations = slot.occupations();
        int slotNo = slot.slotNo;

        if(role == null) {
            return "Slot(empty) - This is an error!";
        }

        String occ;
        // The occupant text is " - " when empty, "self" when the slot's own role is among the
        // occupants, and otherwise the occupant role IDs in parentheses.
        if(occupations.isEmpty()) {
            occ = " - ";
        } else if(occupations.contains(role)) {
            occ = "self";
        } else {
            StringJoiner roleString = new StringJoiner(",", "(", ")");
            for(Role r : occupations) {
                roleString.add(r.getID());
            }
            occ = roleString.toString();
        }

        // For a non-empty set, the occupants' component values are then appended in parentheses,
        // giving for example "self(compA)".
        if(!occupations.isEmpty()) {
            StringJoiner sj = new StringJoiner(",", "(", ")");
            for(Role r : occupations) {
                sj.add(r.getComponentValue().toString());
            }
            occ += sj.toString();
        }


        StringBuilder sb = new StringBuilder(32);

        // Pads single-digit numbers, so 7 gives "Slot07" and 12 gives "Slot12".
        String slotNumber = slotNo < 10 ? "Slot0" + slotNo : "Slot" + slotNo;
        sb.append(slotNumber + " ");
        sb.append("(");
        sb.append("R:" + role.getID());
            Component componentValue = role.getComponentValue();
            // A role without a component shows " - " in the component's place.
            String componentValueLog = componentValue != null ? " " + componentValue + " " : " - ";
            sb.append(componentValueLog);
        sb.append("O:");
        sb.append(occ);
        sb.append(")");

        return sb.toString();
    }

    void setPrinting(boolean print)
    {
        this.print = print;
    }
}
