/*
 * Callbacks reporting that a component was added to or removed from a group.
 */
package com.milaren.core.state;

import com.milaren.core.ComponentState;

public interface GroupControl {

    boolean addedComponent(ComponentState component);

    boolean removedComponent(ComponentState component);

}
