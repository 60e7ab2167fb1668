/*
 * Derives one group variable's value from variables held by the components in its group. Each
 * added component contributes a float, integer or string variable, which is stored under the
 * component's ID and listened to. Adding a member, removing one, or any change of a member's value
 * calls recalculate. Numeric results come from the configured operation and are then multiplied by
 * the multiplier and shifted by the total add. String results join the members' value IDs in
 * sorted order. The result is looked up in this variable's domain and applied through
 * setConstantConstraint.
 */
package com.milaren.core.state;

import com.milaren.core.ComponentState;
import com.milaren.core.GroupHandler;
import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateValue;
import com.milaren.core.proto.ResourcePoolData;
import com.milaren.core.state.value.StateValueFactory;
import com.milaren.core.state.value.StateValueUtils;
import com.milaren.util.Selectable;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceGroupVar extends VarControlGroupVar implements StateListener {

    // ------------------------------------------------------------------

    private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state." + ResourceGroupVar.class.getSimpleName());
    // input values
    private final float factor;
    private final float addfactor;
    private final Operation operation;

    /**
     * Member variables keyed by component ID, so removedComponent can find and unregister the one
     * that a component added.
     */
    private final HashMap<String, BaseVar> variables = new HashMap<>();

    // ------------------------------------------------------------------

    public ResourceGroupVar(StateVector state, ResourcePoolData se, GroupHandler grouphandler) {
        super(state, se, se.getDefaultVar(), grouphandler);
        factor = se.getMultiplier();
        addfactor = se.getTotalAdd();
        // Parsed once here. An unknown name falls back to SUM, so operation is never null
        // afterwards.
        operation = operation(se.getOperation());

    }

    // ------------------------------------------------------------------

    @Override
    public boolean addedComponent(ComponentState comp) {
        // A component without a matching variable is not an error: it is skipped and true is
        // returned, so it never counts toward COUNT or AVERAGE.
        BaseVar var = getTOAVariable(comp);
        if (var == null) {
            return true;
        }

        // Only float, integer and string members are accepted. Any other type is refused with
        // false, and nothing is registered or recalculated.
        if (var.getValueType() != StateConstants.ValueType.VAL_FLOAT && var.getValueType() != StateConstants.ValueType.VAL_INTEGER && var.getValueType() != StateConstants.ValueType.VAL_STRING) {
            logger.error(DebugController.MODEL, "Wrong valuetype : '{}'. Cannot add variable {} to {}", var.getValueType(), var.getFullID(), this);
            return false;
        }

        variables.put(comp.getID(), var);
        // Listening makes stateValueChanged recalculate whenever this member's value changes.
        var.addStateListener(this);
        recalculate();
        return true;
    }

    @Override
    public boolean removedComponent(ComponentState comp) {
        // Only a component that was actually registered leads to unlistening and a recalculation.
        // An unknown ID is ignored but still returns true.
        BaseVar var = variables.remove(comp.getID());
        if (var != null) {
            var.removeStateListener(this);
            recalculate();
        }
        return true;
    }

    @Override
    public boolean stateValueChanged(Selectable source) {
        recalculate();
        return true;
    }

    // ------------------------------------------------------------------

    private double adjustWithFactors(double result) {
        // The multiplier is applied first and the offset second: a result of 3 with factor 1.5 and
        // addfactor 1 gives 3 * 1.5 + 1 = 5.5.
        result *= factor;
        result += addfactor;
        return result;
    }

    private double calcAvg() {
        // With no members this would be 0 / 0. recalculate never reaches it in that case, because
        // an empty group short-circuits to 0.
        return calcSum() / calcCount();
    }

    private double calcCount() {
        return variables.values().size();
    }

    private double calcMax() {
        // An empty group yields 0 rather than the starting sentinel.
        if (variables.isEmpty()) {
            return 0.0;
        }

        // Starts at the most negative double, not Double.MIN_VALUE (the smallest positive value),
        // so a group whose members are all negative still finds its maximum.
        double result = -Double.MAX_VALUE;
        for (StateControl ctrl : variables.values()) {
            double tmpMax = StateValueUtils.getFloat(ctrl.getValue());
            if (tmpMax > result) {
                result = tmpMax;
            }
        }
        return result;
    }

    private double calcMin() {
        if (variables.isEmpty()) {
            return 0.0;
        }
        double result = Double.MAX_VALUE;
        for (StateControl ctrl : variables.values()) {
            double tmpMin = StateValueUtils.getFloat(ctrl.getValue());
            if (tmpMin < result) {
                result = tmpMin;
            }
        }
        return result;
    }

    private double calcSum() {
        double result = 0;
        for (StateControl ctrl : variables.values()) {
            result += StateValueUtils.getFloat(ctrl.getValue());
        }
        return result;
    }

    private double calculateOperation() {
        double result = 0.0;
        // Example for AVERAGE over members 2 and 4: calcAvg gives 3, and adjustWithFactors then
        // applies the multiplier and the offset.
        switch (operation) {
        case SUM:
            result = calcSum();
            break;
        case AVERAGE:
            result = calcAvg();
            break;
        case MIN:
            result = calcMin();
            break;
        case MAX:
            result = calcMax();
            break;
        case COUNT:
            result = calcCount();
            break;
        default:
            logger.error("Unknown operation type found ({}) using default (sum).", operation);
            result = calcSum();
            break;
        }
        // The factors apply to every operation, COUNT included: three members with factor 2 and
        // addfactor 0 give 6.
        result = adjustWithFactors(result);
        return result;
    }

    private String concatVars() {
        final StringBuilder sb = new StringBuilder("");
        final Collection<BaseVar> values = variables.values();
        final ArrayList<String> sortedList = new ArrayList<>(values.size());
        for (BaseVar baseVar : values) {
            sortedList.add(baseVar.getValue().getID());
        }
        // Sorting the IDs makes the string independent of HashMap order: members whose value IDs
        // are b and a always give ab.
        Collections.sort(sortedList);
        for (String bv : sortedList) {
            sb.append(bv);
        }
        return sb.toString();
    }

    private enum Operation {
        SUM, AVERAGE, MAX, MIN, COUNT
    }

    private Operation operation(String set) {
        try {
            // Case-insensitive, so sum, Sum and SUM all map to SUM. A null or unknown name throws
            // inside the try and falls back to SUM.
            return Operation.valueOf(set.toUpperCase());
        } catch (Exception e) {
            logger.error("unrecognised operation : {}", set, e);
            return Operation.SUM;
        }
    }

    @Override
    protected boolean processChange() {
        // Nothing extra happens on change. This variable's value is driven by recalculate through
        // setConstantConstraint.
        return true;
    }

    private void recalculate() {
        StateValue value = StateValue.NONE;

        // The branch follows this variable's own value type, not the members' types. A string
        // group ignores both the operation and the factors.
        if (getValueType() == StateConstants.ValueType.VAL_STRING) {
            final String result = concatVars();
            value = getDomainObject().findValue(StateValueFactory.string(result));

            if (value == null) {
                logger.error("Unable to translate resource value '{}' to the domain of variable '{}'", result, this);
            }
        } else if (getValueType() == StateConstants.ValueType.VAL_INTEGER) {
            // An empty group gives 0 directly, so neither the operation nor the factors run. For
            // example, an empty COUNT group with addfactor 1 still gives 0.
            double result = variables.values().size() == 0 ? 0 : calculateOperation();
            // The cast truncates toward zero: 5.5 becomes 5 and -2.7 becomes -2. The truncated
            // number must exist in the domain, or nothing is set.
            value = getDomainObject().findValue(StateValueFactory.integer((int) result));

            if (value == null) {
                logger.error("Unable to translate resource value '{}' to the domain of variable '{}'", result, this);
            }
        } else {
            double result = variables.values().size() == 0 ? 0 : calculateOperation();
            value = getDomainObject().findValue(StateValueFactory.real(result));
            if (value == null) {
                logger.error("Unable to translate resource value '{}' to the domain of variable '{}'", result, this);
            }
        }
        // When the result is not in the domain, the error is logged and setConstantConstraint is
        // not called, so the earlier constraint remains.
        if (value != null) {
            setConstantConstraint(value.getID());
        }

    }

    @Override
    public void filterLegalValues(StateValueSet legals) {
        super.filterLegalValues(legals);
    }
}
