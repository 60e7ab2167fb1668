/*
 * Inserts a copy of the source element's component type at the given border, reusing
 * InsertAction's slot search with no fixed component.
 */
package com.milaren.core.frame.rack.behaviors.actions;

import com.milaren.core.frame.rack.Rack;
import com.milaren.core.frame.rack.RackElement;
import com.milaren.core.frame.rack.behaviors.Border;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DuplicateAction extends InsertAction {

    private static final Logger logger = LoggerFactory.getLogger(DuplicateAction.class);
    
    public DuplicateAction(Border border) {
    	super(border, null);
    }
    
    @Override
    protected String getInsertionComponent(RackElement source, Rack.Slot insertionSlot) {
        String sourceComp = source.getComponent().getTypeID();
        String comp = insertionSlot.getRole().isLegalValue(sourceComp) ? sourceComp : null;
        logger.info("Insertion component is: " + sourceComp);
        return comp;
    }
    
    @Override
    public String toString() {
        return "DuplicateAction ["
                + super.toString()
                + "]";
    }
    
}
