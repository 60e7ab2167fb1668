/*
 * Keeps a cyclic list of viewpoints and lets callers step forward or back, select one by id, zoom
 * the current one, or make it follow a component. Each Viewpoint is wrapped in a ViewpointHolder,
 * which reports bind events back through setCurrent, so the list's current entry follows whichever
 * viewpoint the viewer binds. Every selection path shares a relative flag and offset: when set,
 * the chosen viewpoint moves to its base position plus the offset; otherwise it is reset to its
 * base values. With no usable viewpoints the group is disabled and most calls do nothing.
 */
package com.milaren.visual;

import com.milaren.core.ComponentMove;
import com.milaren.core.api.Component;
import com.milaren.core.api.ViewpointController;
import com.milaren.core.proto.Viewpoint;
import com.milaren.util.CyclicList;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewpointGroup implements ViewpointController {
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.visual.ViewpointGroup");

    private final CyclicList<ViewpointHolder> viewPoints;
    /**
     * True only when at least one viewpoint node was found. It is fixed at construction and guards
     * every call that needs a current entry.
     */
    private final boolean enabled;
    private boolean relative=false;
    private Vector3f curOffset=new Vector3f();

    public ViewpointGroup(List<Viewpoint> vps, String init_vp_deprecated, VisualController visualController) {
        viewPoints = wrapInHolder(vps, visualController);
        enabled = !viewPoints.isEmpty();
        // setInitial runs after viewPoints and enabled are assigned, because selecting a viewpoint
        // reads the list and thisViewpoint checks enabled.
        setInitial(vps, init_vp_deprecated);
    }

    private CyclicList<ViewpointHolder> wrapInHolder(List<Viewpoint> vps,
            VisualController visualController) {
        CyclicList<ViewpointHolder> result = new CyclicList<ViewpointHolder>();
        for (Viewpoint vp:vps) {
            ViewpointHolder vpctr = new ViewpointHolder(vp, this, visualController);
            // Viewpoints whose node could not be obtained are dropped, so list positions may
            // differ from those in the input list.
            if (!vpctr.ready()) continue;
            result.add(vpctr);
        }
        return result;
    }

    /**
     * The order of preference is: the first viewpoint flagged as initial, then the deprecated id,
     * then the list's current entry. An id that matches no ready holder selects nothing and raises
     * no error.
     */
    private void setInitial(List<Viewpoint> vps, String init_vp_deprecated) {
        for (Viewpoint viewpoint : vps) {
            if (viewpoint.isInit()) {
                setViewpoint(viewpoint.getID());
                return;
            }
        }

        if (init_vp_deprecated != null) {
            setViewpoint(init_vp_deprecated);
            return;
        }
        // if cyclic list is empty does nothing
        thisViewpoint();
    }

    /**
     * Called by a holder when its node reports being bound. It re-applies the relative offset or
     * the base values, so a switch made by the viewer behaves like one made through this group.
     */
    void setCurrent(ViewpointHolder vp) {
        viewPoints.setCurrent(vp);
        if(relative){
            vp.setRelativePosition(curOffset);
        }else{
            vp.reset();
        }
    }

    @Override
    public void nextViewpoint() {
        if (enabled) {
            viewPoints.shift();
            thisViewpoint();
        }
    }

    @Override
    public void thisViewpoint() {
        if (enabled) {
            ViewpointHolder ctr = viewPoints.getCurrent();
            if(relative){
                ctr.setRelativePosition(curOffset);
            }
            else{
                ctr.reset();
            }
            ctr.setViewpoint();
        }
    }

    @Override
    public void prevViewpoint() {
        if (enabled) {
            viewPoints.shiftback();
            thisViewpoint();
        }
    }

    /**
     * Linear search by id, where only the first match is bound. The list's current entry moves
     * only if the node reports the bind back through the holder's setBound.
     */
    @Override
    public void setViewpoint(String id) {
        if (id == null) return;
        int size =viewPoints.size();
        for(int i = 0; i<size;++i) {
            ViewpointHolder ctr = viewPoints.get(i);
            if (! ctr.getViewpointId().equals(id)) continue;
            if(relative){
                ctr.setRelativePosition(curOffset);
            }else{
                ctr.reset();
            }
            ctr.setViewpoint();
            return;
        }
    }

    @Override
    public void setZoom(float zoom) {
        if (enabled) {
            current().zoom(zoom);
        }
    }

    @Override
    public Rotation getCurrentOrientation() {
        if (!enabled) {
            return null;
        } else {
            return current().getCurrentOrientation();
        }
    }

    /**
     * When relative is true, the component must be a ComponentMove or the cast throws. Its world
     * translation is captured once, so later moves of the component are not followed until this is
     * called again.
     */
    @Override
    public void setRelative(Component relComponent, boolean relative) {
        if(!enabled) return;
        if(!relative){
            this.relative=false;
            current().reset();
        }
        else{
            this.relative=true;
            curOffset=((ComponentMove)relComponent).getWorldTranslation();
            current().setRelativePosition(curOffset);
        }
    }

    /**
     * Returns null when disabled, but every caller checks enabled first.
     */
    private ViewpointHolder current() {
        if (!enabled) return null;
        return viewPoints.getCurrent();
    }

}
