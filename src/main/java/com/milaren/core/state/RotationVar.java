/*
 * Turns visual nodes to follow a numeric variable. The constructor resolves the visual handles and
 * fixes a rotation axis. Each value change sets the angle to the scale times the value and applies
 * one shared Rotation to every handle's transform node.
 */
package com.milaren.core.state;

import com.milaren.core.proto.StateData;
import com.milaren.core.state.util.VisualHandleFetcher;
import com.milaren.core.state.value.StateValueUtils;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;
import com.milaren.visual.TransformNode;
import com.milaren.visual.VisualHandle;

public class RotationVar extends PositionVar {

    private final VisualHandle[] handles;
    private final Vector3f axis;
    private float turnscale = 1.0f;
    private final Rotation currentRotation = new Rotation();

    // ------------------------------------------------------------------------------

    public RotationVar(StateVector state, StateData se) {
        super(state, se);
        handles = new VisualHandleFetcher(se).fetch(state.getHolder().getVisual());
        turnscale = se.scale;
        // Without a configured vector, the default axis is used.
        axis = se.vector == null ? Rotation.DEFAULT_AXIS : se.vector;

        // The angle starts at 0 until the first change.
        currentRotation.set(axis.x, axis.y, axis.z, 0f);
    }

    // ------------------------------------------------------------------------------

    @Override
    protected boolean processChange() {
        final float floatValue = (float) StateValueUtils.getFloat(getValue());
        // Example: a scale of 2 and a value of 45 give an angle of 90, in whatever unit Rotation
        // uses.
        currentRotation.angle = turnscale * floatValue;

        for (VisualHandle handle : handles) {
            // Missing handles or nodes are skipped, and the same Rotation instance is passed to
            // every node.
            if (handle != null && handle.getNode() != null) {
                ((TransformNode) handle.getNode()).setRotation(currentRotation);
            }
        }
        return true;
    }

}
