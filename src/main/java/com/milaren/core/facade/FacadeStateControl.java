package com.milaren.core.facade;

import com.milaren.core.api.StateValue;

import java.util.List;

/**
 * Simple control holding a value and its possible values. Used by FacadeComponents.
 */
public interface FacadeStateControl {

    /**
     * Get the (current) value.
     *
     * @return value
     */
    StateValue getValue();

    /**
     * Get the possible values of this control.
     *
     * @return possible values
     */
    List<StateValue> getLegalValues();

    /**
     * Checks if the value is none.
     *
     * @return <code>true</code> if value is none
     */
    boolean isNone();


    /**
     * Determines whether a subcomponent is connected to this control.
     *
     * @return true if the control is connected to a subcomponent, false otherwise
     */
    boolean isSubComponent();

}
