package com.milaren.core.state.custom;

import com.milaren.core.ComponentState;
import com.milaren.core.GenericComponent;
import com.milaren.core.GroupHandler;
import com.milaren.core.api.Component;
import com.milaren.core.api.Dataset;
import com.milaren.core.api.StateValue;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.BaseVar;
import com.milaren.core.state.StateValueSet;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVector;
import com.milaren.core.state.VarControlGroupVar;
import com.milaren.core.state.value.StateValueUtils;
import com.milaren.reader.ParserUtil;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Group variable that pushes its value into the TOA variable of each member component. It can also
 * narrow its own legal values by union or by intersection with the members' legal values.
 */
public class TOAGroupVar extends VarControlGroupVar {

    private static final Logger logger = LoggerFactory.getLogger(TOAGroupVar.class
            .getCanonicalName());

    /**
     * CustomVariable type for the TOAGroupVar
     */
    public static final String CUSTOMVARTYPE = "toavariable";

    /**
     * Param<br>
     * If answer is yes, the legal values of this variable are constrained to
     * the intersection of the legal values of the component variables. <br>
     * is constrained yes or no.
     */
    private static final String PARAM_CONSTRAIN_LEGALVALUES = "constrainlegalvalues";

    /**
     * Param<br>
     * If answer is yes, the signal behavior of the variables is a UNION of the
     * signal behavior of the components. <br>
     * is signal yes or no.
     */
    private static final String PARAM_UNION = "unionbehavior";

    /**
     * Param<br>
     * If answer is yes, the value of this variable is enforced to all
     * components. If answer is no, all variables obeys its internal rules. <br>
     * is forced yes or no.
     */
    private static final String PARAM_ENFORCE_AS_CONSTRAINT = "enforceasconstraint";

    /**
     * Determines whether this TOA-Group behaves as a defacto Union type
     */
    private boolean unionLegals = false;

    /**
     * Determines whether this TOA-Group filters legal values
     */
    private boolean intersectLegals = false;

    /**
     * Determines whether this TOA-Group enforces a single value for legal
     * values
     */
    private boolean enforceAsConstraint = false;

    public TOAGroupVar(final StateVector state, final StateData se,
            final GroupHandler grouphandler) {
        super(state, se, grouphandler);
        setCanBeNone(false);

        if (se.hasSupData()) {
            initData(se.getSupData());
        }
    }

    /**
     * Flags default to false and are changed only when the constant is present.
     */
    private void initData(final Dataset data) {
        if (data.existConstant(PARAM_CONSTRAIN_LEGALVALUES)) {
            final String value = data.getConstantValue(PARAM_CONSTRAIN_LEGALVALUES);
            this.intersectLegals = ParserUtil.parseBoolean(value);
        }
        if (data.existConstant(PARAM_UNION)) {
            final String value = data.getConstantValue(PARAM_UNION);
            this.unionLegals = ParserUtil.parseBoolean(value);
        }

        // Union and intersect exclude each other, so setting both disables both.
        if (this.unionLegals && this.intersectLegals) {
            logger.error(
                    "initData - combining unionLegals and intersectLegals is not meaningful. "
                            + "Encountered on {}", getFullID());
            this.unionLegals = false;
            this.intersectLegals = false;
        }

        if (data.existConstant(PARAM_ENFORCE_AS_CONSTRAINT)) {
            final String value = data.getConstantValue(PARAM_ENFORCE_AS_CONSTRAINT);
            this.enforceAsConstraint = ParserUtil.parseBoolean(value);
        }

        // Enforce wins over the legal-value modes. With all three set, only enforce remains.
        if (this.enforceAsConstraint && (this.unionLegals || this.intersectLegals)) {
            logger.error("initData - combining union behaviour or  intersect behaviour with "
                    + "enforce as constraint is not meaningful. Encountered on {}", getFullID());
            this.unionLegals = false;
            this.intersectLegals = false;
        }

    }

    @Override
    public boolean processChange() {

        final StateValue value = getValue();

        updateComponentVariables(value);

        return true;
    }

    /**
     * Only used to warn when the membership changes during the update loop.
     */
    private boolean loopingComponents = false;

    private void updateComponentVariables(final StateValue value) {
        this.loopingComponents = true;
        for (final Component component : getGroupComponents()) {
            // Members that are not ComponentState are left untouched.
            if (component instanceof ComponentState) {
                updateComponent((ComponentState) component, value);
            }
        }
        this.loopingComponents = false;
    }

    @Override
    public boolean addedComponent(final ComponentState comp) {
        if (this.loopingComponents) {
            logger.warn(
                    DebugController.DEV,
                    "Added component '{}' to group, "
                            + "during variable processing of {}", comp, this);
        }

        // A new member receives the current group value at once.
        final StateValue value = getValue();
        updateComponent(comp, value);

        return true;
    }

    /**
     * Applies the group value to one member's TOA variable. Members without that variable are
     * skipped.
     */
    private void updateComponent(final GenericComponent comp,
            final StateValue value) {
        /*
         * retrieve the correct variable in the component. first
         * test if enforce as constraint is active, since the user value does
         * not matter
         */

        final BaseVar ctr = getTOAVariable(comp);
        if (ctr == null) {
            return;
        }

        // In enforce mode the value ID is pinned as a constant constraint, whether or not the user
        // set the member.
        if (this.enforceAsConstraint) {
            final StateVar var = (StateVar) ctr;
            var.setConstantConstraint(value.getID());
            return;
        }
        /* otherwise set the value, skipping values that are not legal in union mode */
        if (overrideUserset() || !ctr.isUserSet()) {
            // In union mode a value the member cannot take is skipped rather than forced, since
            // the group may allow values only some members have.
            if (this.unionLegals && !StateValueUtils.isIn(ctr.getLegalValues(), value)) {
                return;
            }
            final boolean ok = ctr.setValueGroup(value);
            // A failed set is only logged; the other members are still updated.
            if (!ok) {
                logger.error("failed setting value '{}' on {}", value, ctr);
            }
        }
    }

    @Override
    public boolean removedComponent(final ComponentState comp) {
        if (this.loopingComponents) {
            logger.warn(
                    DebugController.DEV,
                    "Removed component '{}' from group, "
                            + "while variable '{}' was processing the component.", comp,
                    this);
        }
        if (this.enforceAsConstraint) {
            final BaseVar ctr = getTOAVariable(comp);
            if (ctr == null) {
                return true;
            }
            final StateVar var = (StateVar) ctr;
            // Null lifts the pin, so a removed member is free again. Outside enforce mode its last
            // value stays.
            var.setConstantConstraint(null);
        }
        return true;
    }

    @Override
    public void filterLegalValues(final StateValueSet legals) {
        /* testy way of implementing union */
        if (this.unionLegals) {
            final StateValueSet unionLegalset = calculateUnionLegals(legals);
            if (unionLegalset != null) {
                legals.intersection(unionLegalset);
            }
            return;
        }

        /* testy way of implementing intersect */
        if (this.intersectLegals) {
            intersectLegals(legals);
        }

    }

    /**
     * Each member with a TOA variable narrows legals further. With no such member, legals stay
     * unchanged.
     */
    private void intersectLegals(final StateValueSet legals) {
        for (final Component component : getGroupComponents()) {
            if (component instanceof GenericComponent) {
                final StateVar var = getTOAVariable((GenericComponent) component);
                if (var == null) {
                    continue;
                }
                legals.intersection(var.getLegalValueObject());
            }
        }
    }

    private StateValueSet calculateUnionLegals(final StateValueSet legals) {
        boolean atleastonvar = false;
        logger.warn(DebugController.PROTOTYPE, "calculateUnion - Very testily implemented");
        final StateValueSet union = StateValueSet.copyToEmpty(legals);

        for (final Component component : getGroupComponents()) {
            if (component instanceof GenericComponent) {
                final StateVar var = getTOAVariable((GenericComponent) component);
                if (var == null) {
                    continue;
                }
                atleastonvar = true;
                union.union(var.getLegalValueObject());
            }
        }

        // With no member variable at all, only the default value is offered, so the group still
        // has something legal.
        if (!atleastonvar) {
            union.addValue(getDefaultValue());
        }

        return union;
    }
}
