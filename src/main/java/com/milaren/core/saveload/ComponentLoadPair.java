/*
 * Holds an SLComponent saveload record together with a ComponentState; both references are set
 * once in the constructor and only read back.
 */
package com.milaren.core.saveload;

import com.milaren.core.ComponentState;

class ComponentLoadPair {
    private final SLComponent slData;
    private final ComponentState component;

    public ComponentLoadPair(SLComponent slData, ComponentState component) {
        this.slData = slData;
        this.component = component;
    }

    public SLComponent getSlData() {
        return slData;
    }

    public ComponentState getComponent() {
        return component;
    }
}
