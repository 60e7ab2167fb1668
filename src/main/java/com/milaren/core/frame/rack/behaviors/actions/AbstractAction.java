/*
 * Common base for rack actions: it holds the rack controller, the order value and the rack-action
 * flag behind the IAction accessors, so subclasses only implement execute and reach the rack
 * through getRackController.
 */
package com.milaren.core.frame.rack.behaviors.actions;

import com.milaren.core.frame.rack.RackController;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAction implements IAction {

    /** Logger for this class. */
    private static final Logger logger = LoggerFactory.getLogger(AbstractAction.class);

    private RackController rackController;
    /**
     * Order defaults to zero and the rack-action flag to false until a setter or a subclass
     * constructor changes them.
     */
    private int order = 0;
    private boolean rackAction;
    
    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public void setOrder(int order) {
        this.order = order;
    }
    
    @Override
    public boolean isRackAction() {
        return rackAction;
    }

    @Override
    public void setRackAction(boolean rackAction) {
        this.rackAction = rackAction;
    }
    
    @Override
    public void setRackController(RackController ctr) {
        this.rackController = ctr;
    }
    
    /**
     * A missing controller is reported with a warning and a printed stack trace, but null is still
     * returned rather than an exception thrown.
     */
    protected RackController getRackController() {
        if (this.rackController == null) {
            logger.warn(DebugController.DEV, "RackController is null for " + this);
            new Exception().printStackTrace();
        }

        return rackController;
    }
    
}
