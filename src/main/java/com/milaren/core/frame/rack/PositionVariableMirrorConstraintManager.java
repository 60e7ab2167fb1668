/*
 * Links each rack element's configured mirror variables to the rack's position variable for that
 * element's role by attaching a MirrorConstraint. add() handles the X and Y axes independently,
 * and only for an axis with a configured variable id. Each attached constraint is recorded both
 * per component and per variable, so remove() can find and detach the constraints that add()
 * created.
 */
package com.milaren.core.frame.rack;

import com.milaren.core.ComponentState;
import com.milaren.core.api.Component;
import com.milaren.core.api.Role;
import com.milaren.core.proto.ConstraintData;
import com.milaren.core.state.MirrorConstraint;
import com.milaren.core.state.RuleSystemHandler;
import com.milaren.core.state.StateVar;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Manages adding and removal of MirrorConstraints on the position variables of
 * elements placed in a rack.
 *
 */
class PositionVariableMirrorConstraintManager {

    private final RackController rackController;

    /**
     * Element variables that received a constraint, grouped per component; add fills it and remove
     * clears one component's entry.
     */
    private final Map<Component, Set<StateVar>> established = new HashMap<Component, Set<StateVar>>();

    /**
     * The constraint attached to each element variable, kept because removeConstraint needs the
     * same constraint instance.
     */
    private final Map<StateVar, MirrorConstraint> constraints = new HashMap<StateVar, MirrorConstraint>();

    private final String elementPositionXVar;

    private final String elementPositionYVar;

    PositionVariableMirrorConstraintManager(RackController rackController, RackControllerData data) {
        this.rackController = rackController;
        this.elementPositionXVar = data.getElementsPositionMirrorX();
        this.elementPositionYVar = data.getElementsPositionMirrorY();
    }

    void add(ComponentState comp) {
        if (elementPositionXVar != null) {
            addMirrorConstraint(comp, Axis.X);
        }
        if (elementPositionYVar != null) {
            addMirrorConstraint(comp, Axis.Y);
        }
    }

    void remove(ComponentState comp) {
        Set<StateVar> vars = removeEstablished(comp);
        // A component that never got a constraint (no mirror id configured, variable missing, or
        // component deleting) has no entry, so there is nothing to remove.
        if (vars == null) {
            return;
        }
        for (StateVar var : vars) {
            removeMirrorConstraint(var);
        }
    }

    private void addMirrorConstraint(ComponentState comp, Axis axis) {
        Role r = rackController.getRole(comp);
        StateVar elementVar = getElementVar(comp, axis);
        // No constraint is made when the element lacks the variable or is being deleted, and the
        // component then gets no established entry for this axis.
        if (elementVar != null) {
            MirrorConstraint constraint = createConstraint(r, axis);
            elementVar.addConstraint(constraint);
            addEstablished(comp, elementVar);
            constraints.put(elementVar, constraint);
        }
    }

    private void removeMirrorConstraint(StateVar var) {
        // The map entry is dropped even when the owner is deleting, so no bookkeeping outlives the
        // element.
        MirrorConstraint constraint = constraints.remove(var);
        // If the rack owner is being deleted, there is no point in updating the
        // variable of the removed element.
        if (!rackController.getOwner().isDeleting()) {
            var.removeConstraint(constraint);
        }
    }

    private void addEstablished(ComponentState comp, StateVar var) {
        Set<StateVar> vars = established.get(comp);
        if (vars == null) {
            vars = new HashSet<StateVar>();
            established.put(comp, vars);
        }
        vars.add(var);
    }

    private Set<StateVar> removeEstablished(ComponentState comp) {
        return established.remove(comp);
    }

    private MirrorConstraint createConstraint(Role r, Axis axis) {
        // The constraint is built on the rack's position variable for the element's role on the
        // same axis, so X pairs with X and Y with Y.
        StateVar posVar = rackController.getPosVar(r, axis);
        return RuleSystemHandler.createMirrorConstraint(posVar, new ConstraintData());
    }

    private StateVar getElementVar(Component c, Axis axis) {
        String varId = axis == Axis.X ? elementPositionXVar : elementPositionYVar;
        // The cast assumes each component handed in is a ComponentState.
        final ComponentState component = (ComponentState) c;
        if (component.isDeleting() || !component.getStateVector().existVar(varId)) {
            return null;
        }

        return component.getStateVector().getVar(varId);

    }
}
