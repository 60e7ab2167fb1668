/*
 * Pairs a restriction condition with a restriction as one rack behavior and hands the rack
 * controller on to both, so they work against the same rack; the pair is fixed at construction and
 * only read afterwards.
 */
package com.milaren.core.frame.rack.behaviors;

import com.milaren.core.frame.rack.RackController;
import com.milaren.core.frame.rack.behaviors.conditions.IRestrictionCondition;
import com.milaren.core.frame.rack.behaviors.restrictions.IRestriction;

public class RestrictionRackBehavior extends RackBehavior {
    
    private IRestrictionCondition condition;
    private IRestriction restriction;
    
    public RestrictionRackBehavior(IRestrictionCondition condition, IRestriction restriction) {
        this.condition = condition;
        this.restriction = restriction;
    }
    
    /**
     * The controller is not kept on this object; it is passed only to the condition and the
     * restriction.
     */
    @Override
    void setRackController(RackController rackController) {
        condition.setRackController(rackController);
        restriction.setRackController(rackController);
    }

    public IRestrictionCondition getCondition() {
        return condition;
    }

    public IRestriction getRestriction() {
        return restriction;
    }
    
    @Override
    public String toString() {
        // Starts with two line separators and puts each field on its own line.
        StringBuilder sb = new StringBuilder();
        sb.append(System.lineSeparator());
        sb.append(System.lineSeparator());
        sb.append("RestrictionRackBehavior [");
        sb.append(System.lineSeparator());
        sb.append("condition=" + condition);
        sb.append(System.lineSeparator());
        sb.append("restriction=" + restriction);
        sb.append(System.lineSeparator());
        return sb.toString();
    }

}
