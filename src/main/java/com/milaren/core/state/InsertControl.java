package com.milaren.core.state;

import com.milaren.core.api.Component;

import java.util.List;

/**
 * The boolean result of insertAndFinish tells whether the state variable was consumed.
 */
public interface InsertControl {

    /** Inserts the given component and finishes it.
     * @param comps
     * @return true if the method has consumed this state variable.
     */
    boolean insertAndFinish(Component comps);

    List<Component> getComponentList();

}
