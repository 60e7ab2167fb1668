/*
 * Moves visual nodes along a fixed direction by the variable's float value. Handles are fetched
 * once from the holder's visual at construction. Each change then sets the translation of every
 * usable handle's node to the direction scaled by the value.
 */
package com.milaren.core.state;

import com.milaren.core.proto.StateData;
import com.milaren.core.state.util.VisualHandleFetcher;
import com.milaren.core.state.value.StateValueUtils;
import com.milaren.util.geometry.Vector3f;
import com.milaren.visual.TransformNode;
import com.milaren.visual.VisualHandle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinePositionVar extends PositionVar {

    private final static Logger logger = LoggerFactory.getLogger("com.milaren.core.state.LinePositionVar");

    /**
     * Handles may be missing: processChange skips null entries and handles that have no node.
     */
    private final VisualHandle[] handles;

    private final Vector3f direction;

    public LinePositionVar(StateVector svec, StateData se) {

        super(svec, se);

        direction = se.vector;

        handles = new VisualHandleFetcher(se).fetch(svec.getHolder().getVisual());
        if (handles==null || handles.length==0) {
            logger.error("no handle of that name : {}", se.getHandleID());
        }

    }


    @Override
    protected boolean processChange() {

        // For example, direction (0,1,0) and value 2.5 put each node at (0,2.5,0). The translation
        // is set, not added, so the position follows the current value only.
        float floatValue = (float) StateValueUtils.getFloat(getValue());

        for (VisualHandle handle : handles) {
            if (handle==null) continue;
            if (handle.getNode()==null) continue;
            Vector3f currentPosition = direction.scale(floatValue);
            ((TransformNode)handle.getNode()).setTranslation(currentPosition);
        }
        return true;
    }


}
