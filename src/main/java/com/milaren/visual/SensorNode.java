/*
 * Sensor node that forwards touch, hover, drag-translation and rotation events to the given
 * observers, and stops forwarding through removeListening.
 */
package com.milaren.visual;

import com.milaren.util.Pickable;

public interface SensorNode extends VisualNode {

    void observeTouchTime(Pickable scene);
    
    void observeIsOver(Pickable scene);

    void observeTranslation(Dragable dragDropHandler);
    
    void removeListening();
    
    void observeRotation(Dragable scene);

}
