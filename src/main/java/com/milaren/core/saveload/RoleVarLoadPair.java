/*
 * Holds an SLComponentVar saveload record together with a ComponentState; both references are set
 * once in the constructor and only read back.
 */
package com.milaren.core.saveload;

import com.milaren.core.ComponentState;

public class RoleVarLoadPair {
    private final SLComponentVar slData;
    private final ComponentState component;

    public RoleVarLoadPair(SLComponentVar slData, ComponentState component) {
        this.slData = slData;
        this.component = component;
    }

    public SLComponentVar getSlData() {
        return slData;
    }

    public ComponentState getComponent() {
        return component;
    }
}
