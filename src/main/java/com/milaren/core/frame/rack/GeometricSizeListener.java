/*
 * Guards changes to one rack geometric size variable, identified by axis and index. On each change
 * it finds the rack elements spanning that column whose summed column widths would no longer be a
 * legal geometric width for them. It asks ConflictManager to resolve those conflicts, and only if
 * there are none or they are resolved does it record the new value and let the rack controller
 * recompute the geometric size variables. Height changes skip the check entirely. Element legality
 * is refreshed after every change, accepted or not.
 */
package com.milaren.core.frame.rack;

import com.milaren.core.api.StateValue;
import com.milaren.core.frame.rack.hooks.ConflictManager;
import com.milaren.core.frame.rack.hooks.HookContext;
import com.milaren.core.frame.rack.hooks.HookPoint;
import com.milaren.core.state.StateListener;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.value.StateValueUtils;
import com.milaren.util.Selectable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Reacts to changes of a rack geometric size variable and updates the geometric size
 * variables when the change is allowed.
 *
 */
class GeometricSizeListener implements StateListener {
    private final RackController rackController;
    private SizeHelper sizeHelper;
    private int varIndex;
    /**
     * Value of the watched variable at the last accepted change. It is handed to the hook context
     * so conflict resolution can see the value from before the change.
     */
    private StateValue previousValue;
    private final Axis axis;

    GeometricSizeListener(RackController rackController, Axis axis, int varIndex) {
        this.rackController = rackController;
        this.axis = axis;
        this.varIndex = varIndex;
        this.sizeHelper = rackController.getSizeHelper();
        previousValue = sizeHelper.getRackGeometricSize(axis, varIndex).getValue();
    }

    @Override
    public boolean stateValueChanged(Selectable source) {
        Rack rack = rackController.getRack();
        StateVar var = sizeHelper.getRackGeometricSize(axis, varIndex);
        Collection<RackElement> potentiallyIllegalElements = retrievePotentiallyIllegalElements();
        boolean allowChangeGeometricSize = false;
        // The conflict hook runs only when at least one element would end up with an illegal
        // width.
        if (!potentiallyIllegalElements.isEmpty()) {
            HookContext hookContext = new HookContext(HookPoint.UPDATE_GEOMETRIC_VARIABLES,
                    var, previousValue, rackController, rack);
            allowChangeGeometricSize = ConflictManager.solve(hookContext, potentiallyIllegalElements);
        }
        if (potentiallyIllegalElements.isEmpty() || allowChangeGeometricSize) {
            // Updated only on acceptance, so after a refused change previousValue still holds the
            // last accepted value.
            previousValue = sizeHelper.getRackGeometricSize(axis, varIndex).getValue();
            rackController.updateGeometricSizeVariables();
        }
        rack.updateLegality();
        return true;
    }

    private Collection<RackElement> retrievePotentiallyIllegalElements() {

        if (Axis.Y.equals(axis)) {
            // Changing the height is always allowed
            return Collections.emptyList();
        }
        return getInvolvedElement().stream().filter(elm -> isIllegal(elm)).collect(Collectors.toList());
    }

    private boolean isIllegal(RackElement elm) {
        int newRackElementGeometricWidth = calculateNewRackElementGeometricWidth(elm);
        StateVar geometricSize = sizeHelper.getGeometricSizeVar(elm.getComponent(), Axis.X);
        List<StateValue> legalStateValues = geometricSize.getLegalValues();
        List<Integer> legalValues = StateValueUtils.getIntegerValues(legalStateValues);
        // An element is illegal when its recomputed width is not among the legal values of its X
        // geometric size variable. For example, a new width of 100 against legal values {60, 80}
        // is illegal.
        return !legalValues.contains(newRackElementGeometricWidth);

    }

    /**
     * Sums the current geometric size of each distinct column the element spans. For an element
     * over columns 2 and 3 and two rows, its slots yield columns 2, 2, 3, 3. The set counts each
     * column once, so widths 40 and 60 give 100.
     */
    private int calculateNewRackElementGeometricWidth(RackElement elm) {
        RackNavigator navigator = rackController.getNavigator();
        Range2D<Rack.Slot> elmRange = navigator.getRange(elm);
        int newRackElementGeometricWidth = 0;
        Set<Integer> countedColumns = new HashSet<>();
        for (Rack.Slot slot : elmRange) {
            int columnNumber = navigator.getPosition(slot).x;
            if (!countedColumns.add(columnNumber)) {
                continue;
            }
            // axis is X here, because Y changes return before any element is checked.
            StateValue value = sizeHelper.getRackGeometricSize(axis, columnNumber).getValue();
            newRackElementGeometricWidth += StateValueUtils.getInt(value);
        }
        return newRackElementGeometricWidth;
    }

    /**
     * Selects the elements with at least one slot in column varIndex, comparing varIndex with the
     * same x coordinate that RackNavigator positions use.
     */
    private Collection<RackElement> getInvolvedElement() {
        RackNavigator navigator = rackController.getNavigator();
        Rack rack = rackController.getRack();
        return rack
                .getElements()
                .stream()
                .filter(elm -> {
                    for (Rack.Slot slot : navigator.getRange(elm)) {
                        if (navigator.getPosition(slot).x == varIndex) {
                            return true;
                        }
                    }
                    return false;
                })
                .collect(Collectors.toList());
    }

    @Override
    public String getID() {
        return GeometricSizeListener.class.getSimpleName() + "-" + hashCode();
    }
}
