/*
 * Shows a state value's name as text. For each ready handle the name goes into the handle's field
 * as a one-element array, or becomes the text of its node if that node is a ShapeNode. Handles
 * that are neither are logged and skipped.
 */
package com.milaren.visual.state.effect;

import com.milaren.core.api.StateValue;
import com.milaren.visual.ShapeNode;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.VisualNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisualTextEffect extends VisualEffect {
    private static final Logger logger = LoggerFactory.getLogger(VisualTextEffect.class
            .getName());

    public VisualTextEffect(VisualHandle[] handles) {
        super(handles);
    }

    @Override
    public boolean processChange(StateValue value) {
        // Uses the value's name, not its ID as the field and texture effects do.
        String stringValue = value.getName();
        updateHandles(stringValue);
        return true;
    }

    private void updateHandles(String stringValue) {
        for (VisualHandle handle : getHandles()) {
            if(!handle.isReady()){
                continue;
            }
            if(handle.isField()){
                // The field here receives a String array wrapping the single name, where
                // VisualFieldEffect passes a plain String.
                String[] value = {stringValue};
                handle.getField().setValue(value);
                continue;
            }
            VisualNode node = handle.getNode();
            if(!(node instanceof ShapeNode)){
                logger.error("The node='{}' pointed to by the handle='{}' is not a shape",
                        node.nodeInfo(), handle.getID());
                continue;
            }
            ((ShapeNode) node).setText(stringValue);
        }
    }
}
