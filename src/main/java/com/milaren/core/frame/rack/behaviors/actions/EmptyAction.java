/*
 * An action that changes nothing and only logs an info message when executed, under a logger name
 * prefixed with rackcompleter.
 */
package com.milaren.core.frame.rack.behaviors.actions;

import com.milaren.core.ComponentState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmptyAction extends AbstractAction {

    /** Logger for this class. */
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.rackcompleter." + EmptyAction.class.getSimpleName());

    @Override
    public void execute(ComponentState comp) {
        logger.info("no action. Null Object pattern");
    }
    
    @Override
    public String toString() {
        return "EmptyAction [no action. Null Object pattern]";
    }

}
