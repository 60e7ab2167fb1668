/*
 * Applies changes of one role's size variable on one axis to the rack. A legal new value, or an
 * illegal one that ConflictManager resolves, copies the new Y size to associated elements, resizes
 * the element and fires ELEMENT_RESIZED. After any real change, rack legality and element size
 * variables are refreshed whether or not the resize happened. A static field marks an association
 * cascade so the size changes it causes on associates do not fan out again.
 */
package com.milaren.core.frame.rack;

import com.milaren.core.api.Role;
import com.milaren.core.api.StateValue;
import com.milaren.core.frame.rack.behaviors.BehaviorManager;
import com.milaren.core.frame.rack.hooks.ConflictManager;
import com.milaren.core.frame.rack.hooks.HookContext;
import com.milaren.core.frame.rack.hooks.HookPoint;
import com.milaren.core.state.StateListener;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.value.StateValueUtils;
import com.milaren.util.Selectable;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RackElementSizeListener implements StateListener
{
    private static final Logger logger = LoggerFactory.getLogger(RackElementSizeListener.class);
    /**
     * Shared by all listeners; while it is non-null, updateAssociated does nothing, which stops
     * nested cascades.
     */
    private static RackElement isResizingAssociatedComps = null;
    private Role role;
    private StateVar sizeVar;
    private Axis axis;
    private StateValue previousValue;
    private RackController rackController;
    private Rack rack;

    RackElementSizeListener(RackController rackController, Role r, StateVar sizeVar, Axis axis)
    {
        role = r;
        this.rackController = rackController;
        this.rack = rackController.getRack();
        this.sizeVar = sizeVar;
        this.axis = axis;
        // Baseline for change detection, so a notification carrying the same value does no rack
        // work.
        previousValue = sizeVar.getValue();
    }

    @Override
    public boolean stateValueChanged(Selectable source)
    {
        StateValue value = sizeVar.getValue();
        boolean isDifferentValue = !previousValue.equals(value);

        if(isDifferentValue) {
            logger.info("Changed value from " + previousValue.getID() + " to " + value.getID() + " (role: " + role + ")");
            Rectangle newSize = getUpdatedSize(value);
            RackElement elm = rack.getElement(role);
            // Legality is checked on the string form of the current value.
            boolean legalMutate = sizeVar.isLegalValue(sizeVar.getValue().toString());
            boolean allowIllegalMutate = false;
            if(!legalMutate) {
                // For an illegal value, the conflict manager receives a MUTATE hook with the old
                // value and the proposed size, and its answer decides whether the resize goes
                // ahead.
                HookContext data = new HookContext(HookPoint.MUTATE, sizeVar, previousValue, rackController, rack);
                data.setNewSize(newSize);
                allowIllegalMutate = ConflictManager.solve(data, elm);
            }

            if(legalMutate || allowIllegalMutate) {
                // Associates are set to the new size before this element itself is mutated.
                updateAssociated(elm, newSize);
                rack.mutate(role, newSize);
                rackController.notifyListeners(BehaviorManager.BehaviorTrigger.ELEMENT_RESIZED, rackController.getRackComponents());
            }

            // Advances even when the change was refused, so the same value is not handled again on
            // the next notification.
            previousValue = value;
            rack.updateLegality();
            rackController.updateElementSizeVariables();
        }

        // Runs on every notification, including those with no change.
        rackController.getOwner().getWorld().getCurrentComponent().showPicked(true);
        return true;
    }

    private void updateAssociated(RackElement source, Rectangle newSize)
    {
        // Cascades only on Y, only when the element has associations, and only when no cascade is
        // already running.
        if(source.hasAssociations() && axis == Axis.Y && isResizingAssociatedComps == null) {
            isResizingAssociatedComps = source;
            Collection<RackElement> fullAssociation = source.getFullAssociation();
            System.out.println("Associations for " + source + " will now be updated: " + fullAssociation);
            // Behaviors stay blocked for the whole cascade; both the block and the guard are
            // released in finally.
            rackController.getBehaviorManager().blockBehaviors(true);

            try {
                for(RackElement a : fullAssociation) {
                    StateVar var = rackController.getSizeHelper().getSizeVar(a.getComponent(), axis);
                    String val = String.valueOf(newSize.get(axis));
                    // A refused value is logged and the loop goes on to the next associate.
                    if (!var.setValue(val)) logger.error("Value was not in domain of associated element: " + a);
                }
            } finally {
                isResizingAssociatedComps = null;
                rackController.getBehaviorManager().blockBehaviors(false);
            }
        }
    }

    private Rectangle getUpdatedSize(StateValue value)
    {
        Rectangle size = rack.getElement(role).getSize();
        Rectangle newSize = Rectangle.of(size);
        newSize.set(axis, StateValueUtils.getInt(value));
        return newSize;
    }

    @Override
    public String getID()
    {
        // Instances are told apart by their hashCode.
        return RackElementSizeListener.class.getSimpleName() + "-" + hashCode();
    }
}
