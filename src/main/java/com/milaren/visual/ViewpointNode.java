package com.milaren.visual;

import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;

/**
 * VisualNode corresponding to viewpoints or cameras.
 * Those may allow for the user to switch from view to view
 * and/or modify the view.
 */
public interface ViewpointNode extends VisualNode 
{   
    /**
     * Binding with true makes this the active view. Listeners registered through observeViewpoint
     * get the resulting bound events.
     */
    void setBind(boolean b);

    void setFieldOfView(float fov);
    
    void setPosition(Vector3f position);
    
    void setOrientation(Rotation rotation);
    
    float getFieldOfView();
    
    Vector3f getPosition();
    
    Rotation getOrientation();
    
    void observeViewpoint(ViewpointListener viewpointListener);

    void removeListener(ViewpointListener viewpointListener);
}
