/*
 * State variable that also serves as a group control; it keeps the group handler passed at
 * construction and gives subclasses that handler's components, leaving the added/removed callbacks
 * to them.
 */
package com.milaren.core.state;

import com.milaren.core.GroupHandler;
import com.milaren.core.api.Component;
import com.milaren.core.proto.StateData;

import java.util.Collection;

public abstract class GroupVar extends StateVar implements GroupControl {

    private final GroupHandler grouphandler;

    public GroupVar(StateVector state, StateData se, GroupHandler grouphandler) {
        super(state, se);
        this.grouphandler = grouphandler;
    }

    protected Collection<Component> getGroupComponents() {
        return this.grouphandler.getComponents();
    }

}
