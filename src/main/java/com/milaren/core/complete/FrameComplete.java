/*
 * Acts as an apply-only completer. It walks every component in the configuration and asks each of
 * that component's frame controllers to update its frame component.
 */
package com.milaren.core.complete;

import com.milaren.core.ComponentState;
import com.milaren.core.frame.FrameController;

import java.util.Collection;
import java.util.Iterator;

/**
 * Updates the frame components of all components in the configuration.
 */
public class FrameComplete extends CompleterSkeleton {

    @Override
    public boolean doComplete() {
        Collection components = getConfiguration().getAllComponents();

        Iterator iterator = components.iterator();
        while (iterator.hasNext()) {
            ComponentState comp = (ComponentState) iterator.next();
            for (FrameController frameCtrl : comp.getFrameControllers()) {
                frameCtrl.updateFrameComponent();
            }
        }
        // Returns true unconditionally. The check operation stays unsupported through
        // CompleterSkeleton.
        return true;
    }

    @Override
    public boolean doCompleteSupported() {
        return true;
    }

}
