package com.milaren.core.frame.rack.behaviors.actions;

import com.milaren.core.ComponentState;
import com.milaren.core.frame.rack.behaviors.RackDependant;

/**
 * A rack action is executed on a rack component.
 * This interface represents such an action.
 */
public interface IAction extends RackDependant {
    
    /**
     * comp is the rack component the action runs on.
     */
    public void execute(ComponentState comp);
    
    /**
     * @return the order of the action.
     */
    public int getOrder();
    /**
     * The order in which this action runs relative to other actions.
     */
    public void setOrder(int order);

    public boolean isRackAction();
    public void setRackAction(boolean rackAction);
    
}
