/*
 * Sets one state variable of a component, either to a named value from its domain or to a boundary
 * value picked from its legal values or its whole domain. execute skips components that are being
 * deleted or loaded, findValue resolves the target value, and setVar writes it only when it
 * differs from the current value, optionally as the initial value.
 */
package com.milaren.core.frame.rack.behaviors.actions;

import com.milaren.core.ComponentState;
import com.milaren.core.api.StateValue;
import com.milaren.core.frame.rack.RackController;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.value.StateValueUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetVariableAction extends AbstractAction {

    /** Logger for this class. */
    private static final Logger logger = LoggerFactory.getLogger(SetVariableAction.class);
    
    /**
     * True only for the value constructor; it decides whether findValue uses value or boundary,
     * and only that one of the two is set.
     */
    private final boolean isSpecificValue;
    private final String varId;
    private String value;
    private DomainBoundary boundary;
    private boolean illegalValues = false;
    private boolean setAsInit = false;

    public enum DomainBoundary {
        MAX, MIN
    }

    /**
     * acceptIllegalValues widens the choice from the legal values to the whole domain.
     */
    public SetVariableAction(String var, DomainBoundary bound, boolean acceptIllegalValues) {
        this.isSpecificValue = false;
        this.varId = var;
        this.boundary = bound;
        this.illegalValues = acceptIllegalValues;
    }

    public SetVariableAction(String var, DomainBoundary bound) {
        this(var, bound, false);
    }

    public SetVariableAction(String var, String value) {
        this.isSpecificValue = true;
        this.varId = var;
        this.value = value;
    }

    /**
     * Affects later executions; by default a normal set is made.
     */
    public void setValueAsInit(boolean setAsInit) {
        this.setAsInit = setAsInit;
    }
    
    @Override
    public void execute(ComponentState comp) {
        if (comp.isDeleting()) {
            logger.warn("component '{}' is deleting.", comp);
            return;
        }
        
        // Loading and post-loading components are left untouched, with the skip logged at info
        // level, whereas a deleting component logs a warning.
        if (comp.isLoading() || comp.isPostLoading()) {
            logger.info("component '{}' is loading.", comp);
            return;
        }
        
        StateValue val = findValue(comp);
        if (val == null) {
            return;
        }
        
        setVar(comp, val);
    }

    private void setVar(ComponentState comp, StateValue val) {
        StateVar var = RackController.getVar(comp, varId);
        
        // An equal value stops here, so no set call is made for a value the variable already
        // holds.
        if (var.getValue().equals(val)) {
            return;
        }
        
        if (setAsInit) {
            var.setValueAsInit(val);
        }
        else {
            var.setValue(val);
        }
    }

    private StateValue findValue(ComponentState comp) {
        StateVar var = RackController.getVar(comp, varId);
        if (var == null) {
            logger.error("Could not find variable '{}' on component '{}'",
                    varId, comp);
            return null;
        }
        if (isSpecificValue) {
            // A name missing from the domain is logged and returned as null, which makes execute
            // do nothing.
            StateValue domainValue = var.getDomainValue(value);
            if (domainValue == null) {
                logger.error("Value '{}' not found in the domain of '{}')",
                        value, var);
            }
            return domainValue;
        }
        List<StateValue> values;
        if (illegalValues) {
            values = var.getDomain();
        } else {
            values = var.getLegalValues();
        }

        if (values.isEmpty()) {
            logger.error("There was no value to set for variable '{}' on component '{}'",
                    varId, comp);
            return null;
        }
        // The sort flag is true only for MIN, and the first element after sorting is taken, so
        // which end of the list is chosen depends on how StateValueUtils.sort orders for that
        // flag.
        values = StateValueUtils.sort(values, boundary == DomainBoundary.MIN);
        StateValue val = values.get(0);
        logger.debug("Selected '{}' from {} due to: bound=" + boundary + ", illegalValues=" + illegalValues,
                val.getID(), values);
        return val;
    }

    @Override
    public String toString() {
        String valueLog = isSpecificValue ? value : boundary + " " + (illegalValues ? "domain" : "legal");
        return "ElementVarAction ["
                + "isSpecificValue=" + isSpecificValue
                + ", varId=" + varId
                + ", value=" + valueLog
                + ", setAsInit=" + setAsInit
                + "]";
    }

}
