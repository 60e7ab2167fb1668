/*
 * Light node whose on state, color, direction and intensity can be set; it offers no getters.
 */
package com.milaren.visual;

import com.milaren.util.geometry.Vector3f;

public interface LightNode extends VisualNode {
    
    void setOn(boolean value);
    
    void setColor(Vector3f color);

    void setDirection(Vector3f direction);
    
    void setIntensity(float value);
    
}
