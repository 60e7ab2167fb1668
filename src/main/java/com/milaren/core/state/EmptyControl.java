/*
 * Base for controls whose value cannot be set from outside: both setValue overloads log an error
 * and return false, the status is fixed at SYSTEM, the illegal, invalid and none checks report
 * false, and reinit, update and updateValue do nothing.
 */
package com.milaren.core.state;

import com.milaren.core.api.StateValue;
import com.milaren.core.proto.StateData;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EmptyControl extends BaseControl {

    private static final Logger logger = LoggerFactory.getLogger(EmptyControl.class.getName());

    public EmptyControl(StateVector state, StateData se) {
        super(state,se);
    }

    public List<StateValue> getLegalValues() {
        return getDomain();
    }

    /**
     * With no domain object, an empty list is returned instead of failing, so getLegalValues is
     * then empty too.
     */
    public List<StateValue> getDomain() {
        if (getDomainObject() == null) return Collections.emptyList();
        else return getDomainObject().getList();
    }

    public boolean setValue(StateValue value) {
        logger.error("not allowed : {}",this);
        return false;
    }

    public boolean setValue(String value) {
        logger.error("not allowed : {}",this);
        return false;
    }

    public ValueStatus getValueStatus() {
        return ValueStatus.SYSTEM;
    }

    public boolean isIllegal() {
        return false;
    }

    public boolean isInvalid() {
        return false;
    }

    public boolean isNone() {
        return false;
    }

    public void reinit() {
    }

    public void update() {
    }

    public void updateValue() {
    }

    /**
     * Both listener methods pass straight through to the base class listener list.
     */
    public void addStateListener(StateListener listener) {
        super.addListener(listener);
    }
    public void removeStateListener(StateListener listener) {
        super.removeListener(listener);
    }

}
