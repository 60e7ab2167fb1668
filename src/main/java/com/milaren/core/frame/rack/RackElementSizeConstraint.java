/*
 * Filters the legal values of one role's size variable on one axis. For Y sizes of associated
 * elements, it first narrows them to the values legal for any element in the association group. It
 * then keeps only the values for which RackValidator accepts resizing the element, with its anchor
 * constraint disabled during that check. A static field marks an association lookup in progress so
 * that nested filtering skips the association step.
 */
package com.milaren.core.frame.rack;

import com.milaren.core.api.Role;
import com.milaren.core.api.StateValue;
import com.milaren.core.frame.FrameConstraint;
import com.milaren.core.state.StateValueSet;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.value.StateValueUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RackElementSizeConstraint extends FrameConstraint<StateVar>
{
    private static final Logger logger = LoggerFactory.getLogger(RackElementSizeConstraint.class);
    /**
     * Shared by all instances. While it is non-null, any filterLegalValues call skips the
     * association step, so the size queries made by findAssociatedLegalValues do not start another
     * lookup.
     */
    private static Object isConsideringAssociatedSizes = null;
    private Role role;
    private Axis axis;
    private Rack rack;
    private final RackController rackController;

    RackElementSizeConstraint(RackController rackController, StateVar var, Role r, Axis axis)
    {
        super(rackController, var);
        role = r;
        this.axis = axis;
        rack = rackController.getRack();
        this.rackController = rackController;
    }

    @Override
    public void filterLegalValues(StateValueSet legalValues)
    {
        // Only discrete sets are filtered; other sets are returned unchanged after an error log.
        if(!legalValues.isDiscrete()) {
            logger.error("Non-discrete legalvalues on : {}", getVar()) ;
            return;
        }

        try {
            // Association narrowing applies only on the Y axis. A failure here is logged and the
            // rack check still runs.
            if(hasAssociations() && isConsideringAssociatedSizes == null && axis == Axis.Y) {
                legalValues.intersection(findAssociatedLegalValues());
            }
        } catch(Exception e) {
            logger.error("Failed finding associated size legal values");
            e.printStackTrace();
        }

        // The rack check tests whatever values remain after the association step.
        legalValues.intersection(findRackLegals(legalValues));
    }

    private boolean hasAssociations()
    {
        // A none role is treated as having no associations and is never looked up in the rack.
        return !role.isNone() && rack.getElement(role).hasAssociations();
    }

    private List<StateValue> findAssociatedLegalValues()
    {
        List<StateValue> assocLegals = new ArrayList<>();
        RackElement elm = rack.getElement(role);


        // Set before the loop and cleared in finally, so the guard is released even if a lookup
        // throws.
        isConsideringAssociatedSizes = elm;
        try {
            for(RackElement a : elm.getFullAssociation()) {
                StateVar assocSize = rackController.getSizeHelper().getSizeVar(a.getComponent(), axis);
                // Legal values of all associates are pooled into one list for the intersection.
                // For example, own {1,2,3} with associates {2} and {3,4} leaves {2,3}.
                assocLegals.addAll(assocSize.getLegalValues());
            }
        } finally {
            isConsideringAssociatedSizes = null;
        }

        return assocLegals;
    }

    private List<StateValue> findRackLegals(StateValueSet legalValues)
    {
        List<StateValue> legals = new ArrayList<>();
        RackValidator validator = new RackValidator(rackController);
        RackElement elm = rack.getElement(role);

        // The anchor constraint is suspended while trial sizes are validated and re-enabled after
        // the loop.
        elm.disableAnchorConstraint();

        for(StateValue value : legalValues.getList()) {
            Rectangle newSize = getUpdatedSize(value);
            // Each candidate is tested on a copy of the size; only the values RackValidator
            // accepts are kept.
            boolean canChange = validator.canMutate(newSize, elm);
            if(canChange) {
                legals.add(value);
            }
        }

        elm.enableAnchorConstraint();

        return legals;
    }

    private Rectangle getUpdatedSize(StateValue value)
    {
        Rectangle size = rack.getElement(role).getSize();
        // Copies the current size and replaces only this axis; a 2x3 element with Y value 5
        // becomes 2x5.
        Rectangle newSize = Rectangle.of(size);
        newSize.set(axis, StateValueUtils.getInt(value));
        return newSize;
    }
}
