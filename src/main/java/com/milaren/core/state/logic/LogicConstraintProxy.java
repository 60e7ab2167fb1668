/*
 * Mediates between one state variable and the logic constraints that read or write it.
 * coordinateConstraintValue decides, for each constraint, whether to push the variable's value
 * into the logic through testAndUpdateValue or to pull a value from it through constraintUpdated.
 * constraintUpdated builds the currently legal set, and resolveLogic applies the output
 * constraint's rollback behaviour, possibly writing a value through setLegalValue and
 * setLogicConsequence. The cached legalvalues set is rebuilt from the constraint before each
 * legality check or filter. While the holder loads, updates are postponed, and finishConstraint
 * later coordinates the output-only constraint first and then each input constraint.
 */
package com.milaren.core.state.logic;

import com.milaren.core.GenericComponent;
import com.milaren.core.TestConstants;
import com.milaren.core.api.StateValue;
import com.milaren.core.state.Constraint;
import com.milaren.core.state.ConstraintProxy;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateValueSet;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.ValueStatus;
import com.milaren.core.state.domain.StateDomain;
import com.milaren.util.debug.DebugController;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogicConstraintProxy extends ConstraintProxy<LogicConstraint> {

    private static final Logger logger = LoggerFactory.getLogger(LogicConstraintProxy.class.getName());
    /**
     * Cached legal values, seeded from the variable's domain and overwritten by recalcLegalValues
     * before every read, so callers never see a stale list while a constraint is enabled.
     */
    private final StateValueSet legalvalues;


    public LogicConstraintProxy(final StateVar var) {
        super("LogicConstraintProxy of " + var.getID(), var);
        // Seeded here so the field holds the domain's values even when recalcLegalValues returns
        // early because there is no enabled constraint.
        legalvalues = StateValueSet.copyForDiscreteSet(var.getDomainObject().getValueSet());
    }


    private static final boolean TEST_USE13969 = true;

    /**
     * Ensure correct handling (coordination, enforce and follow) of all constraints related to this var.
     *
     * @param constraint Initial (or caused) constraint that reaches the variable.
     */
    @Override
    protected void coordinateConstraintValue(final LogicConstraint constraint) {

        // VT constraints skip the domain comparison; for the others, mismatches are only logged
        // and coordination continues regardless.
        if (!constraint.isVT()) {
            reportDomainErrors(constraint);
        }

        final StateVar var = getMyVar();
        final StateValue value = var.getValue();
        final ValueStatus status = var.getValueStatus();
        final boolean hasOtherOutput = var.hasOtherOutput(constraint);
        final ValueStatus valueStatus = var.getValueStatus();
        // These three flags split the status: set by another source (any set status except
        // CONSEQUENCE), a consequence while another output constraint exists, or a consequence
        // with no other output, meaning this proxy's own logic produced it.
        final boolean valueStatusFromOther = valueStatus.isSet() && valueStatus != ValueStatus.CONSEQUENCE;
        final boolean isConsequenceOfOther = hasOtherOutput && (valueStatus == ValueStatus.CONSEQUENCE);
        final boolean isConsequenceFromSelf = valueStatus == ValueStatus.CONSEQUENCE && !hasOtherOutput;

        // Behaviours 3 and 4 only feed the old decision rule below; the new rule ignores them.
        final int behaviour = constraint.getRollbackBehavior();
        // Rollback behaviours NEVER (3) and ACCEPT_ILLEGAL (4)
        final boolean specialRollbackBehaviour = behaviour == 3 || behaviour == 4;

        // Old decision rule, kept only for comparison with mustEnforce; when the two disagree, a
        // warning with the direction and status flags is logged, and the old value drives nothing
        // else.
        boolean mustEnforce_old = constraint.isInputOnly() || valueStatusFromOther || isConsequenceOfOther || specialRollbackBehaviour;

        // Enforcement is suppressed for output-only constraints, for values this logic itself
        // produced, and for incomplete values.
        boolean suppress_enforce = constraint.isOutputOnly() || isConsequenceFromSelf || valueStatus.isIncomplete();

        final boolean HACK_TO_SOLVE14873 = true;
        // While enabled, an output constraint meeting a variable still in INIT status also
        // suppresses enforcement, so the INIT value is not pushed into the logic.
        if (HACK_TO_SOLVE14873
                && isEnabled()
                && valueStatus == ValueStatus.INIT
                && constraint.isOutput()
                ) {
            suppress_enforce = true;
        }

        boolean mustEnforce = !suppress_enforce;

        if (mustEnforce != mustEnforce_old) {
            logger.warn(
                    DebugController.CHANGE,
                    "TP13969 - Special case, where the old and new behavior does not match. Var={}. " +
                            "Please look for 'follow-errors' or changes. Flags for debug " +
                            "(in/out/status/hasother): {}/{}/{}/{} ",
                    this, constraint.isInput(), constraint.isOutput(), valueStatus, hasOtherOutput);
        }

        // Output-only constraints never receive the variable's value; the logic is asked instead,
        // and nothing at all happens while disabled.
        if (constraint.isOutputOnly()) {
            logger.debug("Output-only: {}", this);

            // Let the logic decide if the existing value is valid.
            if (isEnabled()) {
                boolean success = constraintUpdated();
                if (!success) {
                    logger.error(DebugController.MODEL, "Error during setup of output-only constraint of variable {}", var);
                }
            }
            return;
        }

        // Disabled means loading here: only enforcement is tried, and the logic is never consulted
        // for a value until finishConstraint runs.
        final boolean loadcase = !isEnabled();
        if (loadcase) {
            final boolean loadenforce = mustEnforce;
            if (loadenforce) {
                final boolean success = testAndUpdateValue(constraint, value, status);
                if (!success) {
                    logger.error(DebugController.MODEL, "Failed enforcing during load.");
                }
            }
            // No more action during load
            return;
        }

        // Any status other than INCOMPLETE is first tried as input even when enforcement is not
        // required. Only a failed non-mandatory push falls through to asking the logic; a failed
        // mandatory push stops with an error. Example: a CONSEQUENCE from this logic gives
        // mustEnforce false, the push is still tried, and on failure a warning is logged and
        // constraintUpdated follows.
        if (mustEnforce || valueStatus != ValueStatus.INCOMPLETE) {
            logger.debug("Must enforce: {}", this);
            final boolean success = testAndUpdateValue(constraint, value, status);
            if (success) {
                // Nothing more to do
                return;
            }
            if (mustEnforce) {
                logger.error(DebugController.MODEL, "Error during setup of constraint of variable {}", var);
                return;
            }

            logger.warn(DebugController.MODEL, "Failed enforcing. Trying to get decent value from logic");
        }

        logger.debug("Not enforcing - get a good value from logic: {}", this);
        final boolean success = constraintUpdated();
        if (!success) {
            logger.error(DebugController.MODEL, "Error during setup of constraint of variable {}", var);
        }
    }

    /**
     * Without a domain nothing can be compared, so only a developer error is logged; non-discrete
     * domains are skipped.
     */
    private void reportDomainErrors(LogicConstraint constraint) {
        StateDomain domain = getMyDomainObject();
        if (domain == null) {
            logger.error(DebugController.DEV, "No domain yet on: {}", this);
            return;
        }
        // Only discrete domains can be compared with the logic domain
        if (domain.isDiscrete()) {
            if (!checkDomainList(constraint, domain)) {
                logger.error("non-compatible domains : {}", domain);
            }
        }
    }


    /**
     * Returns whether the two domains are compatible: a compliant domain always passes, otherwise
     * the larger list must contain the smaller. Example: logic {A,B,C} and model {A,B} give sizes
     * 3 and 2 with containsAll true, so the result is true, but C is still reported as a
     * logic-only value.
     */
    private boolean checkDomainList(LogicConstraint constraint, StateDomain domain) {
        if (domain.isCompliant()) {
            // Then any errors are allowed
            return true;
        }
        Collection<StateValue> logicDomain = constraint.getDomainList();
        Collection<StateValue> modelDomain = domain.getList();
        int sizeLogic = logicDomain.size();
        int sizeModel = modelDomain.size();
        boolean containsAll = logicDomain.containsAll(modelDomain);
        boolean noErrors;
        if (sizeLogic >= sizeModel) {
            noErrors = containsAll;
        } else {
            noErrors = modelDomain.containsAll(logicDomain);
        }

        // Equal sizes report only when the contents differ; unequal sizes always report, even when
        // one list is a subset of the other.
        boolean reportDifference = sizeLogic == sizeModel ? !containsAll : true;

        if (reportDifference && logger.isWarnEnabled()) {
            // The set differences in both directions are built only when warnings are enabled,
            // since they serve only the log.
            Set<StateValue> logicDomainSet = new HashSet<>(logicDomain);
            Set<StateValue> modelDomainSet = new HashSet<>(modelDomain);
            Set<StateValue> logicRest = new HashSet<>(logicDomainSet);
            logicRest.removeAll(modelDomainSet);

            Set<StateValue> modelRest = new HashSet<>(modelDomainSet);
            modelRest.removeAll(logicDomainSet);

            if (!logicRest.isEmpty())
                logger.warn("logic domain on '{}' differs with: {}", this, logicRest);
            if (!modelRest.isEmpty())
                logger.warn("model domain on '{}' differs with: {}", this, modelRest);
        }
        return noErrors;
    }


    /**
     * Tries to set a new value on logic controlled state var.
     *
     * @param inputConstraint constraint.
     * @param value           state value to set
     * @param status          reason for changing value
     * @return true if operation was successful.
     */
    @Override
    public final boolean testAndUpdateValue(final LogicConstraint inputConstraint, final StateValue value, ValueStatus status) {
        // A non-input constraint is only logged, and processing continues.
        if (!inputConstraint.isInput()) {
            logger.error(DebugController.DEV,
                    "Internal mistake. Unexpectedly called on a constraint '{}' which is not an input constraint",
                    inputConstraint);
        }
        final StateVar var = getMyVar();
        inputConstraint.getID();
        // Legality is only logged here; an illegal value is still handed to the constraint.
        boolean legal = isLegalValue(value);
        if (!legal) {
            logger.warn("not legal on {} : {}", var, value);
        }

        // While the holder loads, the update is postponed and true is returned; deferFinish is
        // requested only if the variable is not already postponed.
        if (var.getHolder().isLoading()) {
            logger.trace(DebugController.DEV, "called during load: {}", var);
            postponeUpdate();
            if (!getMyVar().postponed()) {
                deferFinish();
            }
            return true;
        }

        // Past the load check, any earlier postponement is cleared because the value is now
        // applied directly.
        resetPostponed();

        final boolean hasOtherOutput = var.hasOtherOutput(inputConstraint);
        final boolean both = inputConstraint.isOutput();
        // A CONSEQUENCE value on a both-direction constraint with no other output came from this
        // logic itself. Under the old array semantics it is skipped when the constraint's values
        // form a unique set already containing it; otherwise it is handed back as SELECTED instead
        // of CONSEQUENCE.
        final boolean isConsequenceOfSelf = !hasOtherOutput && both && status == ValueStatus.CONSEQUENCE;
        if (isConsequenceOfSelf) {
            boolean useOldArraySemantics = !TestConstants.TEST_ARRAY_DISABLE_SEMANTICS && !getConstraint().isVT();
            if (useOldArraySemantics) {
                final StateValueSet values = createLegalValueSet(inputConstraint.getValues());
                if (values.isUnique() && values.isIn(value)) {
                    // Attempting to reset a unique value, already in place. Skip.
                    logger.trace(DebugController.DEV, "Skipping already unique both variable: {}", var);
                    return true;
                }
            } else {
                status = ValueStatus.SELECTED;
            }
        }
        return inputConstraint.setValue(value, status);
    }


    @Override
    public boolean allowedByOutput(StateValue value) {
        // Checks against the output constraint's current values after mapping them through
        // createLegalValueSet; a rejection is logged as a model warning.
        List<StateValue> values = ((LogicConstraint) outputConstraint).getValues();
        StateValueSet set = createLegalValueSet(values);
        boolean allowed = set.isIn(value);
        if (!allowed) {
            logger.warn(DebugController.MODEL, "Value {} is not amongst values={}", value, values);
        }
        return allowed;
    }


    @Override
    public void unsetValue(final LogicConstraint inputConstraint) {
        inputConstraint.unsetValue();
    }


    /**
     * Rebuilds legalvalues from the constraint; with no constraint or a disabled one, the previous
     * contents stay. Output-only constraints use their full value list because no selection
     * precedes the logic; the others use their legal values, taken at USER priority when that test
     * flag is on.
     */
    private void recalcLegalValues() {
        if (!hasConstraint())
            return;

        final LogicConstraint c = getConstraint();
        if (!c.isEnabled()) {
            return;
        }

        if (TestConstants.TEST_ARRAY_SELECTABLES_AT_PRIORITY) {
            // Normally cal "getSelectables" but for output variables there is no value selection performed
            // in the controller before executing the logic rules - So we must set the selected!
            legalvalues.resetList(c.isOutputOnly() ? c.getValues() : c.getLegalValues(c.getPriority(ValueStatus.USER)));
        } else {
            // Normally cal "getSelectables" but for output variables there is no value selection performed
            // in the controller before executing the logic rules - So we must set the selected!
            legalvalues.resetList(c.isOutputOnly() ? c.getValues() : c.getLegalValues());
        }
    }


    /**
     * Mutates and returns the given set, keeping only the values in the freshly recalculated local
     * list.
     */
    @Override
    public StateValueSet filterLegalValues(StateValueSet set) {
        // We use the local legal values, not the list of legal values from the state vector.
        recalcLegalValues();

        set.intersection(legalvalues);

        return set;
    }


    @Override
    public Collection<StateValue> getAllValues() {
        // Returns the constraint's full value list, not filtered by legality.
        return ((LogicConstraint) getConstraint()).getValues();
    }


    @Override
    protected boolean isLegalValue(final StateValue value) {
        // Recalculation comes first, so the answer reflects the constraint's current legal values.
        recalcLegalValues();
        return legalvalues.isIn(value);
    }


    /**
     * This method is called if a value changes on the variable, that has a constraint this controller is responsible for
     * enforcing. The main purpose is to ensure that the signal propagates to other variables, but in this case it could
     * also possibly involve resetting the current value to another value.
     *
     * @return whether the signal propagated or an error occurred.
     */
    @Override
    public boolean constraintUpdated() {

        // Older path: the candidate set is the legal values when the variable is selected in the
        // logic, and all values otherwise. In both paths, updateControl runs before the values are
        // read, and resolveLogic decides what to do with the set.
        if (!TestConstants.TEST_ARRAY_SELECTABLES_AT_PRIORITY && !outputConstraint.isVT()) {
            final boolean selected = outputConstraint.isSelected();
            logger.debug("Var is {}selected in the logic rulesystem. Choosing the value among the '{}'",
                    selected ? "" : "not ", selected ? "selectables" : "values");

            updateControl();

            final List<StateValue> selectables = ((LogicConstraint) outputConstraint).getLegalValues();
            final List<StateValue> values = ((LogicConstraint) outputConstraint).getValues();
            logger.debug(DebugController.DEV, "     Values={}", values);
            logger.debug(DebugController.DEV, "Selectables={}", selectables);

            //Get the interesting select set
            return resolveLogic(createLegalValueSet(selected ? selectables : values));
        } else {
            updateControl();

            // Priority path: legal values at SELECTED priority, or at the lowest possible priority
            // for output-only constraints so that any value qualifies.
            int priority = outputConstraint.getPriority(ValueStatus.SELECTED);
            // Output vars is actually selected - but we want to enable ANY value.
            if (outputConstraint.isOutputOnly())
                priority = Integer.MIN_VALUE;

            final List<StateValue> selectables = ((LogicConstraint) outputConstraint).getLegalValues(priority);
            logger.debug(DebugController.DEV, "Selectables={}", selectables);

            return resolveLogic(createLegalValueSet(selectables));
        }
    }


    /**
     * Applies the output constraint's rollback behaviour to the candidate set and returns false
     * only when the conflict cannot be resolved. A variable being set right now is treated as a
     * recursive call; uninitialised, postponed, resetting or loading states return true without
     * change.
     */
    private boolean resolveLogic(final StateValueSet currentlegal) {
        final StateVar var = getMyVar();
        // Legality is computed once up front, so the recursive-loop path and the switch judge the
        // same value.
        final boolean valueLegal = currentlegal.isIn(var.getValue());

        int rollbackBehavior = outputConstraint.getRollbackBehavior();

        if (var.isSetting()) {
            // The current value is being set by this rule system itself
            return handleRecursiveLoop(var, valueLegal);
        }

        // Must be initialized - to ensure that enable and disable events etc must exist.
        if (!var.isInitiated()) {
            logger.warn("Called before var is initialized: {}", this);
            return true;
        }
        if (var.postponed()) {
            logger.debug("Var is postponed - ignoring: {}", this);
            return true;
        }
        if (var.getHolder().isResetting()) {
            logger.warn("Var is resetting - ignoring: {}", this);
            return true;
        }
        if (isLoading()) {
            logger.error(DebugController.DEV, "Called while loading. Unexpected: ", this);
            return true;
        }

        logger.debug(DebugController.SUBIN, "resolving conflict on {} with rollback={}", this, Constraint.rollbackBehavior(outputConstraint.getRollbackBehavior()));

        boolean ret = true;
        // Cases: 3 (NEVER) accepts only a legal current value; 1 and 6 reselect unless the user
        // set the value; 4 (ACCEPT_ILLEGAL) toggles the illegal mark; 5 accepts only NONE; 2
        // always picks a legal value; any other number fails.
        switch (rollbackBehavior) {
            case 3: {
                // NEVER: accept the current value only if it is legal
                if (valueLegal) {
                    ret = true;
                } else {
                    logger.error("Cannot resolve, since rollback behaviour is NEVER on: {}", var);
                    ret = false;
                }
                break;
            }
            case 1:
            case 6: {
                //accept only if current value is chosen by a user (otherwise reselect)
                if (!var.isUserSet()) {
                    logger.trace(DebugController.MARK, "is not user set so accept");
                    ret = setLegalValue(currentlegal);
                }
                break;
            }
            case 4: {
                logger.trace(DebugController.MARK, "Accept_Illegal: {}", this);

                if (!outputConstraint.isInput()) {
                    logger.error(DebugController.MODEL, "Rollback-behaviour illegal only allowed for direction both: ", this);
                    break;
                }

                StateValue value = var.getValue();
                boolean legal = currentlegal.isIn(value);
                // The value is legal again while still marked illegal: the mark is cleared and the
                // value is pushed back into the logic with its current status.
                if (legal && var.isIllegal()) {
                    logger.debug(DebugController.MODEL, "accept illegal - current value is legal again: {}", this);
                    setIllegal(false);

                    final boolean success = testAndUpdateValue(outputConstraint, value, var.getValueStatus());
                    if (!success) {
                        // Since we have checked that current is legal, this should never happen
                        logger.error(DebugController.DEV, "Should never happen. Detected unsuccessful update of constraint that should be legal on {}.", var);
                    }
                } else if ((legal || !var.isIllegal()) && (!legal || var.isIllegal())) {
                    // Reached only when the value is not legal and the variable is not yet marked
                    // illegal. Example: legal=false and isIllegal=false give
                    // (false||true)&&(true||false)=true, while legal-and-unmarked and
                    // illegal-and-marked both make the condition false. The mark is set and the
                    // logic's value is unset.
                    logger.debug(DebugController.MODEL, "accept illegal - setting to illegal: {}", this);
                    setIllegal(true);
                    unsetValue(outputConstraint);

                }
                ret = true;
                break;
            }
            case 5: {
                logger.trace(DebugController.MARK, "resolveLogic.Accept_None: ", this);
                logger.trace(DebugController.MARK, "resolveLogic.Accept_None - will only accept NONE as illegal value");
                // A NONE value is accepted, but the variable is still flagged illegal.
                if (var.isNone()) {
                    logger.trace(DebugController.MARK, "resolveLogic.Accept_None - accepting none");
                    setIllegal(true);
                    ret = true;
                    break;
                }

                logger.trace(DebugController.MARK, "resolveLogic.Accept_None - Only accepting none. Currently: {}", var.getValue());
                // Otherwise NONE is forced as a consequence; when NONE itself is not legal, the
                // illegal mark is set and false is returned.
                if (var.isLegalValue(StateValue.NONE)) {
                    // NONE is legal - enforce it
                    ret = var.setValueInternal(StateValue.NONE, ValueStatus.CONSEQUENCE, StateConstants.ConstraintType.LOGIC);
                } else {
                    // NONE is not legal - set it anyway and leave the var illegal
                    var.setValueInternal(StateValue.NONE, ValueStatus.CONSEQUENCE, StateConstants.ConstraintType.LOGIC);
                    setIllegal(true);
                    ret = false;
                }
                break;
            }

            case 2: {
                logger.trace(DebugController.MARK, "Autoaccept on {}", this);
                // Accept a new value from the legal set
                ret = setLegalValue(currentlegal);
                break;
            }

            default: {
                logger.error("unrecognized rollback behaviour : {}", Constraint.rollbackBehavior(outputConstraint.getRollbackBehavior()));
                ret = false;
                break;
            }
        }

        if (ret) {
            logger.debug(DebugController.SUBOUT, "succesfully resolved conflict on {}", this);
        } else {
            logger.debug(DebugController.SUBOUT, "failed to resolve conflict on {}", this);
        }

        return ret;
    }


    /**
     * Handles a call triggered while the variable is being set. A value aligned with the output
     * constraint is left alone, legal or not. Otherwise, when SELECTED outranks the current
     * status's priority, the value is re-set as SELECTED; if not, the variable is marked illegal
     * and the logic's value is unset. Behaviours other than 1, 2 and 6 are logged as circumvented
     * but take the same path.
     */
    private boolean handleRecursiveLoop(StateVar var, boolean isValueLegal) {

        boolean success = true;

        if (outputConstraint.isAligned(var.getValue())) {
            if (!isValueLegal) {
                logger.warn("result of myself setting new value {}. This value is not currently legal .... TEST ALWAYS ALLOW", var.getValue());
            } else {
                logger.debug(DebugController.NOTE, "result of myself setting new value {}. This value is currently legal - doing nothing.", var.getValue());
            }
        } else {

            int rollbackBehavior = outputConstraint.getRollbackBehavior();
            switch (rollbackBehavior) {
                case 1:
                case 2:
                case 6:
                    break;

                default:
                    logger.error("Rollback behavior '{}' circumvented.", Constraint.ROLLBACK_NAMES[rollbackBehavior]);
                    break;
            }

            StateValue value = var.getValue();
            int valuePriorityCurrent = outputConstraint.getPriority(var.getValueStatus());
            int valuePrioritySelected = outputConstraint.getPriority(ValueStatus.SELECTED);
            if (valuePrioritySelected > valuePriorityCurrent) {
                success = var.setValueInternal(value, true, !outputConstraint.isOutputOnly(), ValueStatus.SELECTED, StateConstants.ConstraintType.LOGIC);
            } else {
                logger.debug(DebugController.MODEL, "Simulating accept illegal - setting to illegal: {}", this);
                setIllegal(true);
                unsetValue(outputConstraint);
            }
        }

        return success;
    }


    /**
     * Picks the best legal value and writes it with a status chosen by whether it differs from the
     * current value and whether the legal set is unique. Returns false when no value is found or
     * the write fails, and records uniqueness on the variable only after success.
     */
    private boolean setLegalValue(final StateValueSet legals) {

        final StateValue bestValue = selectBestValue(legals);
        if (bestValue == null) {
            logger.error("UNHANDLED ERROR - no legal value found");
            return false;
        }
        final boolean uniqueValue = legals.isUnique();

        final StateVar var = getMyVar();
        final ValueStatus valueStatus = var.getValueStatus();
        final StateValue currentValue = var.getValue();
        final boolean bestValueIsCurrent = currentValue.equals(bestValue);
        final boolean outputonly = outputConstraint.isOutputOnly();

        boolean flag = true;

        logger.trace("Current={}, best={}, legals={}", currentValue, bestValue, legals);
        logger.trace("Best{}=current, {}unique. Status={}, dir={}",
                bestValueIsCurrent ? "" : "!", uniqueValue ? "" : "!", valueStatus, outputConstraint.getDirection());

        // A new value from a unique set becomes a logic consequence; from a larger set it is
        // written as SELECTED.
        if (!bestValueIsCurrent) {
            if (uniqueValue) {
                flag = setLogicConsequence(var, bestValue);
            } else {
                logger.trace("Setting with SELECTED");
                flag = var.setValueInternal(bestValue, true, !outputonly, ValueStatus.SELECTED, StateConstants.ConstraintType.LOGIC);
            }
        } else {

            if (uniqueValue) {
                // Same value and a unique set: DEFAULT, INCOMPLETE, INIT and SELECTED are upgraded
                // to a consequence; any other status keeps its value and only loses an illegal
                // mark. Example: current A, legals {A}, status USER: there is no write, and flag
                // stays true.
                switch (valueStatus) {
                    case DEFAULT:
                    case INCOMPLETE:
                    case INIT:
                    case SELECTED:
                        flag = setLogicConsequence(var, bestValue);
                        break;
                    default:
                        if (var.isIllegal()) {
                            setIllegal(false);
                        }
                        logger.trace("Skipping update of unique value");
                        break;
                }
            } else {
                // Same value with several legals: a consequence this logic produced becomes
                // SELECTED, since it is no longer uniquely implied; any other status is rewritten
                // unchanged.
                final boolean hasOtherOutput = var.hasOtherOutput(outputConstraint);
                final boolean hasValuefromThis = !hasOtherOutput && valueStatus == ValueStatus.CONSEQUENCE;
                if (hasValuefromThis) {
                    logger.trace("Setting with SELECTED");
                    flag = var.setValueInternal(bestValue, true, !outputonly, ValueStatus.SELECTED, StateConstants.ConstraintType.LOGIC);
                } else {
                    logger.trace("Setting with same valuestatus");
                    flag = var.setValueInternal(bestValue, true, !outputonly, valueStatus, StateConstants.ConstraintType.LOGIC);
                }
            }
        }

        // Output-only variables are expected to resolve uniquely; a non-unique set is only logged,
        // at info level before the holder is ready and as a warning afterwards.
        if (outputonly) {
            if (!uniqueValue) {

                if (!getMyVar().getStateVector().getHolder().isReady()) {
                    // During init a non-unique value may be correct, so only inform.
                    logger.info("A non-unique value found on an output variable during init. The logic rules may become inconsistent : {}. This may well be ok!", var.getFullID());
                } else {
                    // During normal operation a non-unique value is probably an error.
                    String holderstatus = GenericComponent.findStatus(getMyVar().getStateVector().getHolder().getStatus());
                    logger.warn("A non-unique value found on an output variable during normal operation (" + holderstatus + "). This is probably an error, and the logic rules may become inconsistent : " + var.getFullID() + "/" + legals);
                }
            } else if (!isUnique() && uniqueValue) {
                logger.debug(DebugController.NOTE, "outputonly variable was again set uniquely : {}", var.getID());
            }
        }

        if (flag) {
            // Uniqueness is recorded only after a successful write, so a failed attempt keeps the
            // earlier flag.
            setUnique(uniqueValue);
        }

        return flag;
    }


    /**
     * Writes a value as CONSEQUENCE. Under the old array semantics, a non-output-only constraint's
     * own value is unset first and the write passes false as its third flag; otherwise that flag
     * is true and nothing is unset.
     */
    protected boolean setLogicConsequence(StateVar var, StateValue value) {
        boolean useOldArraySemantics = !TestConstants.TEST_ARRAY_DISABLE_SEMANTICS && !getConstraint().isVT();

        if (!useOldArraySemantics) {
            return var.setValueInternal(value, true, true, ValueStatus.CONSEQUENCE, StateConstants.ConstraintType.LOGIC);
        }

        logger.trace("Setting with CONSEQUENCE - Unsetting logic!");
        if (!outputConstraint.isOutputOnly()) {
            outputConstraint.unsetValue();
        }

        return var.setValueInternal(value, true, false, ValueStatus.CONSEQUENCE, StateConstants.ConstraintType.LOGIC);
    }


    @Override
    public String toString() {
        return "LogicConstraintProxy of " + getMyVar().toString();
    }


    @Override
    public boolean hasInitConstraint() {
        // Rollback behaviours NEVER and ACCEPT_ILLEGAL on the output constraint mean the proxy
        // does not count as an init constraint; every other case defers to the parent.
        if (hasOutputConstraint()) {
            int rollbackBehaviour = outputConstraint.getRollbackBehavior();
            // Rollback behaviours NEVER (3) and ACCEPT_ILLEGAL (4)
            if (rollbackBehaviour == 3 || rollbackBehaviour == 4) {
                return false;
            }
        }
        return super.hasInitConstraint();
    }
    

    @Override
    public boolean finishConstraint() {
        // Clears the postponed mark, then coordinates the output-only constraint first so the
        // logic decides its value before each input constraint is coordinated; it always returns
        // true, and failures are only logged.
        logger.trace("Finishing {}", this);
        resetPostponed();

        if (hasOutputConstraint() && outputConstraint.isOutputOnly()) {
            coordinateConstraintValue(outputConstraint);
        }
        for (LogicConstraint inputConstraint : inputConstraints) {
            coordinateConstraintValue(inputConstraint);
        }

        return true;
    }

    private void updateControl() {
        getMyVar().updateControl();
    }
    private void setUnique(boolean unique) {
        getMyVar().setUnique(unique);
    }
    private boolean isUnique() {
        return getMyVar().isUnique();
    }
}
