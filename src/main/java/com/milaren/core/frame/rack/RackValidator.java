package com.milaren.core.frame.rack;

import com.milaren.core.ComponentState;
import com.milaren.core.api.Component;
import com.milaren.core.api.Role;
import com.milaren.core.proto.ComponentType;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.value.StateValueUtils;

import java.util.function.Function;

/**
 * Checks whether components can be placed on the rack: the range must lie inside the rack,
 * must not take another role's insertion slot, must be free and available, and must comply
 * with the rack restrictions and the component's geometric width
 * (the conflicts told apart by {@link com.milaren.core.frame.rack.hooks.ConflictDetector}).
 */
public class RackValidator {

    private final RackController rackController;

    /**
     * The navigator, rack and size helper are fetched from the controller when needed,
     * as the validator may be created before them.
     */
    public RackValidator(RackController rackController) {
        this.rackController = rackController;
    }

    /**
     * @return true if there is no slot (a neighbour outside the rack) or the slot is not occupied
     */
    public static boolean isUnoccupied(Rack.Slot slot) {
        return slot == null || !slot.isOccupied();
    }

    /**
     * @return true if start and the next count-1 slots reached by step all exist and are not occupied
     */
    boolean isUnoccupied(Rack.Slot start, Function<Rack.Slot, Rack.Slot> step, int count) {
        if (start == null) {
            return false;
        }
        Rack.Slot slot = start;
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                slot = step.apply(slot);
            }
            if (slot == null || slot.isOccupied()) {
                return false;
            }
        }
        return true;
    }

    public boolean canInsert(Rectangle size, Position pos, ComponentState c) {
        return canInsert(size, getNavigator().getSlot(pos), c);
    }

    public boolean canInsert(Rectangle size, Position pos, ComponentType t) {
        return canInsert(size, getNavigator().getSlot(pos), t);
    }

    /**
     * @return true if the component can take the range of the given size starting at the slot;
     *         its own current occupation does not count
     */
    public boolean canInsert(Rectangle size, Rack.Slot slot, ComponentState c) {
        if (slot == null) {
            return false;
        }
        return canInsert(size, slot, ownRole(c, slot), typeOf(c), c);
    }

    /**
     * Same as for a component, for a type without instance: the geometric width is not checked.
     */
    public boolean canInsert(Rectangle size, Rack.Slot slot, ComponentType t) {
        if (slot == null) {
            return false;
        }
        return canInsert(size, slot, slot.getRole(), t, null);
    }

    /**
     * @param checkPosition whether the first slot of the range must not be
     *            the insertion slot of another role
     * @return true if the component can take the range
     */
    boolean canInsert(Range2D<Rack.Slot> range, ComponentState c, boolean checkPosition) {
        if (range.isEmpty()) {
            return false;
        }
        return canInsert(range, ownRole(c, range.getFirst()), typeOf(c), c, checkPosition);
    }

    /**
     * @return true if the element could be moved with its top-left slot to the new slot
     */
    boolean canMove(Rack.Slot newSlot, RackElement elm) {
        if (newSlot == null) {
            return false;
        }
        ComponentState c = elm.getComponent();
        return canInsert(elm.getSize(), newSlot, elm.getRole(), typeOf(c), c);
    }

    /**
     * @return true if the element can be resized, possibly moving it as {@link Rack#mutate} does
     */
    boolean canMutate(Rectangle newSize, RackElement elm) {
        RackNavigator navigator = getNavigator();
        Range2D<Rack.Slot> range = navigator.findLegalInsertionRange(newSize, navigator.getSlot(elm), elm, true);
        return !Range2D.NOT_FOUND.equals(range);
    }

    /**
     * @return false if a rack restriction applying to the range excludes the type; null type is compliant
     */
    public boolean isCompliantWithRestrictions(Range2D<Rack.Slot> range, ComponentType type) {
        if (type == null) {
            return true;
        }
        RackNavigator navigator = getNavigator();
        return rackController.getRack().getRestrictionChecker().isCompliant(range.map(navigator::getPosition), type);
    }

    /**
     * @return true if the summed geometric width of the range's columns is a legal value of the
     *         component's geometric width variable, or if there is no component or no such variable
     */
    public boolean isGeometricWidthValid(Range2D<Rack.Slot> range, Component component) {
        if (component == null) {
            return true;
        }
        SizeHelper sizeHelper = rackController.getSizeHelper();
        StateVar geometricWidth = sizeHelper.getGeometricSizeVar((ComponentState) component, Axis.X);
        if (geometricWidth == null) {
            return true;
        }
        RackNavigator navigator = getNavigator();
        int width = 0;
        for (Rack.Slot slot : range.firstRow()) {
            width += sizeHelper.columnWidth(navigator.getPosition(slot).x);
        }
        return StateValueUtils.getIntegerValues(geometricWidth.getLegalValues()).contains(width);
    }

    private boolean canInsert(Rectangle size, Rack.Slot slot, Role role, ComponentType type, ComponentState c) {
        Range2D<Rack.Slot> range = getNavigator().getRange(slot, size);
        // a range clipped by the rack border is smaller than requested
        if (!range.getSize().equals(size)) {
            return false;
        }
        return canInsert(range, role, type, c, true);
    }

    private boolean canInsert(Range2D<Rack.Slot> range, Role role, ComponentType type, ComponentState c,
            boolean checkPosition) {
        if (range.isEmpty()) {
            return false;
        }
        Rack.Slot first = range.getFirst();
        if (checkPosition && first.getRole() != role && first.isInsertionSlot()) {
            return false;
        }
        for (Rack.Slot slot : range) {
            if (slot.isOccupiedByOthers(role) || !slot.isAvailable()) {
                return false;
            }
        }
        return isCompliantWithRestrictions(range, type) && isGeometricWidthValid(range, c);
    }

    // the role the component is attached to on this rack, else the role of the slot
    private Role ownRole(ComponentState c, Rack.Slot slot) {
        Role role = rackController.getRole(c);
        return role != null ? role : slot.getRole();
    }

    private static ComponentType typeOf(ComponentState c) {
        return c != null ? c.getTypeData() : null;
    }

    private RackNavigator getNavigator() {
        return rackController.getNavigator();
    }
}
