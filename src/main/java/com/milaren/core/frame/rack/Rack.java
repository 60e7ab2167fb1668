/*
 * Holds the rack grid: columns of 1-indexed Slots built column by column from the role list, plus
 * a map from role to RackElement. Each slot has an insertion role and a set of occupying roles.
 * occupy and unoccupy maintain the occupations, while move and mutate reposition or resize an
 * element by unoccupying and re-occupying slots and writing the new coordinates to the role's
 * position variables. A separate available size marks slots outside it unavailable, and element
 * legality is recomputed when restrictions change. Slot lookup and ranges come from the
 * controller's RackNavigator.
 */
package com.milaren.core.frame.rack;

import com.milaren.core.ComponentState;
import com.milaren.core.api.Role;
import com.milaren.core.frame.rack.behaviors.BehaviorManager;
import com.milaren.core.frame.rack.behaviors.RestrictionRackBehavior;
import com.milaren.core.state.StateVar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Representation of a rack in a frame. A Rack is a simple 2D construction grid
 * of columns and rows. <br>
 * <br>
 * A Rack consists of the following parts:
 * <ul>
 * <li>{@link RackElement elements} A RackElement contains properties for a given Component.</li>
 * <li>{@link Slot slots} A Slot is a placeholder for a role, and occupations
 * are set on the slot by a RackElement claiming a range of slots.</li>
 * </ul>
 *
 * A Rack is 1-indexed. The top slot has coordinates (x, y) = (1, 1)
 */
public class Rack implements BehaviorManager.IRestrictionSetChangeListener {

    private static final Logger logger =
        LoggerFactory.getLogger(Rack.class);

    /**
     * Used only for debugging!
     */
    private static final boolean DEBUG = false;

    /**
     * Ordered by column number, so column n sits at index n - 1.
     */
    private final List<Column> columns = new ArrayList<>();
    /**
     * One element per role, created by occupy the first time that role occupies slots.
     */
    private final Map<Role, RackElement> elements = new HashMap<>();

    private final RackController rackController;

    private final RackDebugInfoProvider debugInfoProvider;

    private final RestrictionChecker restrictionChecker;

    private final Rectangle size;

    /**
     * The part of the grid currently usable; setAvailableSlots changes it and updateAvailability
     * marks the slots outside it unavailable.
     */
    private Rectangle sizeAvailable;

    Rack(RackController rackController, List<Role> roles) {
        this.rackController = rackController;
        this.restrictionChecker = new RestrictionChecker();
        this.debugInfoProvider = new RackDebugInfoProvider(this, rackController);
        this.size = rackController.getSizeHelper().rackSize();
        this.sizeAvailable = Rectangle.of(size);
        debugInfoProvider.setPrinting(false);

        // Runs last because getRowCount reads size, which must already be set.
        initColumns(roles);
    }

    public Rectangle getSize() {
        return size;
    }

    public boolean hasMultipleColumns() {
        return size.width() > 1;
    }

    /**
     * Bounds check from (1,1) up to (width, height) inclusive.
     */
    public boolean exist(Position pos) {
        return pos.x >= 1 && pos.x <= size.width()
            && pos.y >= 1 && pos.y <= size.height();
    }

    /**
     * Fills columns top to bottom, starting a new column every getRowCount roles, and numbers
     * slots 1..n across the whole rack. With 3 rows and 7 roles, slots 1-3 go to column 1, slots
     * 4-6 to column 2, and slot 7 alone to column 3. A zero row count with a non-empty role list
     * makes i % 0 throw ArithmeticException.
     */
    private void initColumns(List<Role> roles) {
        Column current = new Column(1);

        int colCount = 1;

        int i;
        for (i = 0; i < roles.size(); i++) {
            // create a new column every getRowCount() roles
            if (i % getRowCount() == 0) {
                current = new Column(colCount++);
                columns.add(current);
            }

            Slot s = new Slot(i + 1, roles.get(i));

            current.add(s);
        }
    }

    public int getRowCount() {
        return this.size.height();
    }

    public int getColumnCount() {
        return this.size.width();
    }

    public List<Column> getColumns() {
        return columns;
    }

    /**
     * Takes a 1-based column number.
     */
    public Column getColumn(int no) {
        return columns.get(no - 1);
    }

    public int getAvailableRows() {
        return sizeAvailable.get(Axis.Y);
    }

    public int getAvailableColumns() {
        return sizeAvailable.get(Axis.X);
    }

    /**
     * Mutate the size of a rack element, moving it to a legal insertion range if
     * needed, and updating its occupations.
     *
     * @param role The role for which to mutate size
     * @param newSize The new size of the role
     */
    void mutate(Role role, Rectangle newSize) {
        RackElement element = getElement(role);
        // The anchor constraint is disabled while the rack element is moved
        // and resized
        element.disableAnchorConstraint();
        Slot slot = getNavigator().getSlot(role);
        // The legal range is searched from the role's current slot; its first slot becomes the
        // element's new anchor.
        Range2D<Rack.Slot> insertionRange = getNavigator().findLegalInsertionRange(newSize, slot, element, true);
        Position elmPosition = getNavigator().getPosition(slot);
        Position newElementPosition = getNavigator().getPosition(insertionRange.getFirst());
        // If that anchor differs, move swaps the element with whatever role sits there, before the
        // old occupations are cleared and the new size is occupied.
        implicitMoveBeforeMutate(newElementPosition, elmPosition);
        unoccupy(role);
        occupy(insertionRange.getFirst(), newSize, role);
        element.enableAnchorConstraint();
        writeMutateLog(getElement(role), newSize);
    }

    private void implicitMoveBeforeMutate(Position newElementPosition, Position elmPosition) {
        if (!elmPosition.equals(newElementPosition)) {
            move(elmPosition, newElementPosition);
        }
    }

    /**
     * Only logs. The mutate is reported as legal when the element's size variable accepts the new
     * width or height as a value; illegal mutates are logged at warn level instead of info.
     */
    private void writeMutateLog(RackElement elm, Rectangle newSize) {
        Axis axis = elm.getSize().height() != newSize.height() ? Axis.Y : Axis.X;
        SizeHelper sizeHelper = rackController.getSizeHelper();
        RackNavigator navigator = rackController.getNavigator();
        StateVar var = sizeHelper.getSizeVar(elm.getComponent(), axis);
        boolean legalMutate;
        if (axis.equals(Axis.X)) {
            legalMutate = var.isLegalValue(Integer.toString(newSize.width()));
        } else {
            legalMutate = var.isLegalValue(Integer.toString(newSize.height()));
        }
        Rack.Slot slot = navigator.getSlot(elm);
        Role role = elm.getRole();
        String prefix = legalMutate ? "Mutating role" : "ILLEGAL Mutating role";
        String msg = prefix + role + " (slot " + slot.slotNo + "): {} -> {}";
        if (legalMutate) {
            logger.info(msg, elm.getSize(), newSize);
        } else {
            logger.warn(msg, elm.getSize(), newSize);
        }
        this.logState("rack mutate legal: " + legalMutate + ", elm: " + elm + ", newSize " + newSize);
    }

    /**
     * Only logs. A change in y selects the Y position variable, otherwise X, and the target
     * coordinate is checked against it. A diagonal move from (1,1) to (2,3) is therefore checked
     * on Y only.
     */
    private void writeMoveLog(RackElement elm, Position fromPos, Position toPos) {
        Axis axis = fromPos.y != toPos.y ? Axis.Y : Axis.X;
        ComponentState component = elm.getComponent();
        boolean legalMove;
        if (axis.equals(Axis.X)) {
            StateVar var = rackController.getPosXVar(component);
            legalMove = var.isLegalValue(Integer.toString(toPos.x));
        } else {
            StateVar var = rackController.getPosYVar(component);
            legalMove = var.isLegalValue(Integer.toString(toPos.y));
        }

        if (legalMove) {
            logger.info("Moving {} -> {} (legal)", fromPos, toPos);
        } else {
            logger.warn("Moving {} -> {} (not legal)", fromPos, toPos);
        }
    }

    /**
     * Swaps whatever is at the two positions. Both roles lose their occupations, each non-none
     * role re-occupies from the other slot with its own size, the insertion roles trade places,
     * and both roles' position variables get their new coordinates. Moving A at (1,2) onto B at
     * (1,4) leaves A anchored at (1,4) and B at (1,2).
     */
    void move(Position fromPos, Position toPos) {
        RackNavigator navigator = getNavigator();
        Rack.Slot slot1 = navigator.getSlot(fromPos);
        Rack.Slot slot2 = navigator.getSlot(toPos);
        Role role1 = slot1.getRole();
        Role role2 = slot2.getRole();
        RackElement elm1 = getElement(role1);
        RackElement elm2 = getElement(role2);
        writeMoveLog(elm1, fromPos, toPos);
        Object[] logInfo = {slot1.slotNo, fromPos, slot2.slotNo, toPos};
        logger.debug("Swapping slot {} {} and {} {}", logInfo);
        unoccupy(role1);
        unoccupy(role2);

        // A none role has no element to place, so nothing is re-occupied for it.
        if (!role2.isNone()) {
            occupy(slot1, elm2.getSize(), role2);
        }

        if (!role1.isNone()) {
            occupy(slot2, elm1.getSize(), role1);
        }

        slot1.role = role2;
        slot2.role = role1;

        updatePositionVars(role2, fromPos);
        updatePositionVars(role1, toPos);

        logState("rack move from " + fromPos + "to " + toPos);
    }

    /**
     * Position listeners are blocked around these writes and unblocked afterwards. X is written
     * only for racks with more than one column, so a one-column rack updates only the Y variable.
     */
    private void updatePositionVars(Role role, Position pos) {
        rackController.blockPositionListeners(true);

        StateVar posY = rackController.getPosVar(role, Axis.Y);
        posY.setValue(String.valueOf(pos.y));

        if (hasMultipleColumns()) {
            StateVar posX = rackController.getPosVar(role, Axis.X);
            posX.setValue(String.valueOf(pos.x));
        }

        rackController.blockPositionListeners(false);
    }

    /**
     * Adds r to each slot in the range the navigator gives for this slot and size, then creates
     * the role's element on first use or resizes the existing one. Earlier occupations are not
     * cleared, so callers unoccupy the role first when it moves or changes size.
     */
    RackElement occupy(Slot slot, Rectangle newSize, Role r) {
        Range2D<Slot> range = getNavigator().getRange(slot, newSize);
        for (Slot s : range) {
            s.addOccupation(r);
        }

        RackElement re = elements.get(r);

        if (re == null) {
            re = new RackElement(r, newSize, rackController);
            elements.put(r, re);
        }
        updateElementSize(re, newSize);

        return re;
    }

    /**
     * Resizes through the rectangle that getSize returns; a null element or an unchanged size is
     * ignored.
     */
    private void updateElementSize(RackElement elm, Rectangle newSize) {
        if (elm != null && !elm.getSize().equals(newSize)) {
            Rectangle elmSize = elm.getSize();
            elmSize.setWidth(newSize.get(Axis.X));
            elmSize.setHeight(newSize.get(Axis.Y));
        }
    }

    /**
     * Scans the navigator's slotIterable rather than only the role's range, and clears only
     * occupations; each slot's insertion role is left as is.
     */
    void unoccupy(Role r) {
        for (Slot s : getNavigator().slotIterable()) {
            s.removeOccupation(r);
        }
    }

    /**
     * Unlike move, swaps only the insertion roles; occupations and position variables are not
     * touched.
     */
    void swapRoles(Slot slot1, Slot slot2) {
        final Role temp = slot1.role;
        slot1.role = slot2.role;
        slot2.role = temp;
    }

    /**
     * Drops only the map entry; slot occupations for the role stay until unoccupy is called.
     */
    RackElement removeRackElementObject(Role r) {
        return elements.remove(r);
    }

    public void addLogMessage(String msg) {
        debugInfoProvider.addLog(msg);
    }

    public void logState(String desc) {
        debugInfoProvider.logState(desc);
    }

    public String getLogMessages() {
        return debugInfoProvider.getMessages();
    }

    RackElement getElement(Role r) {
        return elements.get(r);
    }

    /**
     * A live view of the map's values, so it reflects later occupy and removal calls.
     */
    Collection<RackElement> getElements() {
        return elements.values();
    }

    void updateLegality() {
        elements.values().forEach(RackElement::updateLegality);
    }

    /**
     * An out-of-range n is logged but still applied, and slot availability is recomputed after the
     * new size is stored.
     */
    void setAvailableSlots(int n, Axis axis) {
        if (axis == Axis.Y) {
            if (n < 0 || n > getRowCount()) {
                logger.error(
                        "Number of available vertical slots was set to '{}'. " + "This is outside the dimensions of the rack: {}",
                        n, this.size);
            }
            sizeAvailable.setHeight(n);
        } else {
            if (n < 0 || n > getColumnCount()) {
                logger.error(
                        "Number of available horizontal slots was set to '{}'. " + "This is outside the dimensions of the rack: {}",
                        n, this.size);
            }
            sizeAvailable.setWidth(n);
        }
        updateAvailability();

        logState("After changing available slots in " + axis + " axis, value: " + n);
    }

    /**
     * A slot is available when both its coordinates fall inside the available size. With 2
     * available columns and 5 rows, (2,5) stays available and (3,1) does not. n = 0 on either axis
     * makes every slot unavailable.
     */
    private void updateAvailability() {
        RackNavigator navigator = getNavigator();

        for (Slot slot : navigator.slotIterable()) {
            Position pos = navigator.getPosition(slot);
            slot.setAvailable(pos.x <= sizeAvailable.width() && pos.y <= sizeAvailable.height());
        }
    }

    @Override
    public String toString() {
        return debugInfoProvider.status();
    }

    public RestrictionChecker getRestrictionChecker() {
        return restrictionChecker;
    }

    private RackNavigator getNavigator() {
        return rackController.getNavigator();
    }

    /**
     * role is the slot's insertion role; occupations holds the roles whose element ranges cover
     * the slot.
     */
    public class Slot {
        public final int slotNo;
        private Role role;
        private Set<Role> occupations = new HashSet<Role>();
        /**
         * Starts true; only updateAvailability changes it.
         */
        private boolean available = true;

        private Slot(int slotNo, Role role) {
            this.slotNo = slotNo;
            this.role = role;
        }

        public Role getRole() {
            return this.role;
        }

        /**
         * @return The roles which occupy this slot
         */
        public Set<Role> occupations() {
            return Collections.unmodifiableSet(occupations);
        }

        public int occupationCount() {
            return this.occupations.size();
        }

        private void addOccupation(Role r) {
            occupations.add(r);
        }

        private boolean removeOccupation(Role r) {
            return occupations.remove(r);
        }

        /**
         * @return true if slot has any occupation or a role other than none
         */
        public boolean isOccupied() {
            if (!occupations.isEmpty()) {
                return true;
            }

            return !role.isNone();
        }

        /**
         * @param r The role in question
         * @return true if slot is occupied by another role than supplied role
         */
        public boolean isOccupiedByOthers(Role r) {
            // True when two or more roles occupy the slot, when r is not on it but something else
            // is, or when its single occupant is not r. With occupations {A} and a none insertion
            // role, r = A gives false and r = B gives true.
            return occupationCount() > 1 || !isOccupiedBy(r) && isOccupied()
                    || occupationCount() == 1 && !occupations.contains(r);
        }

        /**
         * An empty slot is available and not occupied.
         *
         * @return true if none is occupying this slot
         */
        public boolean isEmpty() {
            return isAvailable() && !isOccupied();
        }

        /**
         * @param r The role in question
         * @return true if slot is occupied by given role
         */
        boolean isOccupiedBy(Role r) {
            // Compares the insertion role by reference, and a none insertion role never counts.
            return occupations.contains(r) || role == r && !role.isNone();
        }

        private void setAvailable(boolean available) {
            this.available = available;
        }

        public boolean isAvailable() {
            return available;
        }

        public boolean isInsertionSlot() {
            return role != null && !role.isNone();
        }

        @Override
        public String toString() {
            return RackDebugInfoProvider.slot(this);
        }

    }

    /**
     * Slots in row order: getSlot takes a 1-based row, while get takes a 0-based index.
     */
    static class Column implements Iterable<Slot> {
        // to iterate through the slots contained in the column
        private List<Slot> slots = new ArrayList<Slot>();
        private final int columnNo;

        Column(int columnNo) {
            this.columnNo = columnNo;
        }

        private void add(Slot s) {
            slots.add(s);
        }

        int size() {
            return slots.size();
        }

        Slot getSlot(int pos) {
            return slots.get(pos - 1);
        }

        Slot get(int i) {
            return slots.get(i);
        }

        @Override
        public Iterator<Slot> iterator() {
            return slots.iterator();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (Slot s : this) {
                sb.append(s).append("\n");
            }
            return sb.toString();
        }
    }

    /**
     * Legality is recomputed right after the new restrictions are installed, so each element's
     * legality reflects them.
     */
    @Override
    public void restrictionSetChanged(Set<RestrictionRackBehavior> restrictions) {
        this.restrictionChecker.setRestrictions(restrictions);
        updateLegality();
    }
}
