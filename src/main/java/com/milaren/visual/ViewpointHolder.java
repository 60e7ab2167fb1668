/*
 * Wraps one Viewpoint together with its ViewpointNode, recording the node's position, orientation
 * and field of view at creation as base values. The holder listens for bind events from the node
 * and tells its ViewpointGroup when it becomes current, so switches made by the viewer update the
 * group. Callers can rebind it, reset it to base values, zoom within a bounded field of view, or
 * shift it by an offset from its base position. If no node was found, ready() is false. reset and
 * setViewpoint tolerate a null node, but zoom, setRelativePosition and getCurrentOrientation do
 * not.
 */
package com.milaren.visual;

import com.milaren.core.proto.Viewpoint;
import com.milaren.util.debug.DebugController;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ViewpointHolder implements ViewpointListener
{
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.visual.ViewpointHolder");

    private final Viewpoint viewpoint;
    private final ViewpointGroup viewpointController;
    private Vector3f base_pos = null;
    private Rotation base_ori = null;
    private float base_fov = 1;
    /**
     * Bounds applied to the field of view after zooming, in whatever unit the node's
     * getFieldOfView uses.
     */
    private static final float MAX_FOV = 2.5f;
    private static final float MIN_FOV = 0.1f;

    private Vector3f cur_pos=null;

    private float cur_fov = 1;

    /**
     * Tracks whether this holder's node is bound. It is set by setBound events and by
     * setViewpoint.
     */
    private boolean current = false;

    private ViewpointNode node = null;

    ViewpointHolder(Viewpoint view, ViewpointGroup viewpointController,
            VisualController visualController)
    {
        this.viewpoint = view;
        this.viewpointController = viewpointController;
        init(visualController);
    }

    private void init(VisualController visualController) 
    {
        String owner = "ViewpointHolder(" + viewpoint.getID() + ")";
        // getViewpoint appends ":mainnode" again, so the owner string passed on ends in
        // ":mainnode:mainnode".
        node = visualController.getViewpoint(viewpoint, owner + ":mainnode");
        if(node == null) {
            logger.error("node not found : {}", viewpoint);
            return;
        }

        // The listener is registered before the base values are read, and cleanUp removes it
        // again.
        node.observeViewpoint(this);
        base_pos = node.getPosition();
        base_ori = node.getOrientation();
        base_fov = node.getFieldOfView();
        cur_fov = base_fov;
    }

    Rotation getCurrentOrientation() {
        return node.getOrientation();
    }

    void cleanUp()
    {
        if ( node != null ) node.removeListener(this);
        node = null;
    }

    boolean ready()
    {
        return node != null;
    }

    @Override
    public void setBound(boolean value, double time, Object data) 
    {
        logger.trace(DebugController.MARK, "event '{}' observed on {} : value/time/data : {}/{}/{}", data, viewpoint.getID(), value, time, data);
        // Only the change from not current to current notifies the group, so repeated true events
        // do not re-apply offsets. A false event only clears the flag.
        if (value) {
            if ( !current) {
                logger.trace(DebugController.MARK, "this is now current : {}", viewpoint);
                current = true;
                viewpointController.setCurrent(this);
            }
        }
        else {
            logger.trace(DebugController.MARK, "this is now not current : {}", viewpoint);
            current = false;
        }
    }

    public void position_changed(Vector3f value, double time, Object data) 
    {
        logger.trace(DebugController.MARK, "event '{}' observed on {} : value/time/data : {}/{}/{}", data, viewpoint.getID(), value, time, data);
    }

    /**
     * xPosOverride replaces component 0 and yPosOverride replaces component 2 of the position; for
     * example, (1,2,3) with x=5 and y=7 becomes (5,2,7). The overridden position and field of view
     * go to the node but not to the base values, so reset restores the originals.
     */
    public void setViewpoint(Float xPosOverride, Float yPosOverride, Float fovOverride)
    {
        if (xPosOverride == null && yPosOverride == null && fovOverride == null) {
            setViewpoint();
            return;
        }

        if (node.getPosition() == null) {
            logger.error("No position defined on node '{}'. Viewpoint disabled : {}", node, viewpoint);
            return;
        }

        Vector3f pos = new Vector3f(node.getPosition());
        if (xPosOverride != null) pos.setElement(0, xPosOverride);
        if (yPosOverride != null) pos.setElement(2, yPosOverride);
        node.setPosition(pos);

        if (fovOverride != null) {
            node.setFieldOfView(fovOverride);
            cur_fov = fovOverride;
        }

        setViewpoint();
    }


    void setViewpoint() {
        // If the node is already current, it is unbound first so that the following setBind(true)
        // is a fresh bind for the node.
        if (current && node != null) node.setBind(false);

        current = true;
        if (node != null ) node.setBind(true);
    }
    
    void reset() {
        if(node==null)return;
        node.setFieldOfView(base_fov);
        cur_fov = base_fov;
        node.setPosition(base_pos);
        node.setOrientation(base_ori);
    }

    public void zoom(float zoom)
    {
        // The field of view is scaled by e^zoom, so successive zoom amounts add up and zero leaves
        // it unchanged. For example, 1 with zoom 0.5 gives about 1.65, while zoom -3 gives about
        // 0.05, which is clamped to 0.1.
        cur_fov = (float) Math.exp(zoom) * cur_fov ;
        if (cur_fov < MIN_FOV) {
            logger.debug(DebugController.NOTE, "out of bounds : {}", cur_fov);
            cur_fov = MIN_FOV;
        }
        else if (cur_fov > MAX_FOV) {
            logger.debug(DebugController.NOTE, "out of bounds : {}", cur_fov);
            cur_fov = MAX_FOV;
        }
        node.setFieldOfView(cur_fov);
    }

    public void setRelativePosition(Vector3f offset){
        // The offset is added to the base position, not the current one, so repeated calls do not
        // accumulate. base_pos must be non-null here.
        cur_pos=base_pos.add(offset);
        node.setPosition(cur_pos);
    }

    public String getViewpointId() {
        return viewpoint.getID();
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean b) {
        current = b;
    }
}
