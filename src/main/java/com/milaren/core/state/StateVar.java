package com.milaren.core.state;

import com.milaren.core.ComponentState;
import com.milaren.core.api.StateValue;
import com.milaren.core.event.StateEvent;
import com.milaren.core.frame.FrameConstraint;
import com.milaren.core.messagesystem.MessageCollection;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.calculation.CalculationConstraint;
import com.milaren.core.state.geometry.GeometricConstraint;
import com.milaren.core.state.logic.LogicConstraint;
import com.milaren.util.Selectable;
import com.milaren.util.debug.DebugController;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for constrained state variables. Sets go through setValueInternal, which checks the domain
 * and constraints, processes the change, rolls back on failure and then notifies.
 */
public abstract class StateVar extends BaseVar {

    private static final Logger logger = LoggerFactory.getLogger(StateVar.class.getCanonicalName());

    private StateVarConstraintResolver constraintResolver;
    private StateValue defaultValue;

    /**
     * Variables that do not have a standard default but an assigned initvalue can specify it with this function.
     *
     * @param v the initial value.
     */
    protected final void specifyDefaultValue(StateValue v) {
        defaultValue = v;
    }

    public boolean isLogic() {
        return constraintResolver != null && constraintResolver.isLogic();
    }

    /**
     * Every type of Constraint can be accomodate by these functions.
     */
    public void addConstraint(Constraint con) {
        switch (con.getConstraintType()) {
            case LOGIC:
                // Soft logic constraints go to a proxy, not to the resolver; selectBestValue reads
                // their preferred values.
                if (con.isSoft()) {
                    addSoftConstraint((LogicConstraint) con);
                } else {
                    constraintResolver.setLogicConstraint((LogicConstraint) con);
                }
                break;
            case CALC:
                constraintResolver.setCalcConstraint((CalculationConstraint) con);
                break;
            case GEOMETRY:
                constraintResolver.setGeometricConstraint((GeometricConstraint) con);
                break;
            case MIRROR:
                constraintResolver.addMirrorConstraint((MirrorConstraint) con);
                break;
            default:
                logger.error("unhandled constraint type : {}/{}", con, con.getConstraintType());
        }
    }

    public void removeConstraint(Constraint con) {
        if (cleanedUp()) {
            logger.error("removeConstraint called after 'cleanup' on {}", this);
            return;
        }
        switch (con.getConstraintType()) {
            case LOGIC:
                constraintResolver.removeLogicConstraint(con);
                break;
            case CALC:
                constraintResolver.removeCalcConstraint(con);
                break;
            case GEOMETRY:
                constraintResolver.removeGeometricConstraint(con);
                break;
            case MIRROR:
                constraintResolver.removeMirrorConstraint(con);
                break;
            default:
                String type = con + "/" + con.getConstraintType();
                logger.error("unhandled constraint type: {}", type);
        }
    }

    public StateVar(StateVector state, StateData data) {
        super(state, data);
        constraintResolver = new StateVarConstraintResolver(this);
        defaultValue = null;
    }

    public void addConstraintToList(Constraint con) {
        constraintResolver.addConstraintToList(con);
    }

    public void removeConstraintFromList(Constraint con) {
        // After cleanUp a missing resolver is expected and only logged at debug level; before it,
        // it is reported as an error.
        if (constraintResolver == null) {
            if (super.cleanedUp()) {
                //it has been cleaned up
                logger.debug(DebugController.NOTE, "called after cleanup : {}", this);
            } else {
                logger.error("no constraints on : {}", this);
            }
            return;
        }
        constraintResolver.removeConstraintFromList(con);
    }

    /**
     * Returns null, not an empty iterator, once the variable is cleaned up.
     */
    public Iterator getConstraints() {
        if (constraintResolver == null) {
            return null;
        }
        return constraintResolver.getConstraints().iterator();
    }

    public Constraint getConstraint(String id) {
        if (constraintResolver == null) {
            logger.error("no constraints on : {}", this);
            return null;
        }
        return constraintResolver.getConstraint(id);
    }

    @Override
    public void init() {
        logger.debug(DebugController.SUBIN, "init called for {}", getID());

        // The domain must exist before the initvalue string can be looked up in it.
        initDomain();

        // if our state variable defines an initvalue, use that as a first guess
        String initValue = InitValueHandler.getInitValue(getData(), getStateVector());
        // An initvalue takes priority. If it is not in the domain, the default falls back to the
        // best legal value below.
        if (initValue != null) {
            defaultValue = getDomainObject().findValue(initValue);
            if (defaultValue == null) {
                logger.error("unrecognized initvalue : {} on {}", initValue, this);
            }
        }

        // Uniqueness is only recorded when the default comes from the legal values, not from an
        // initvalue or specifyDefaultValue.
        if (defaultValue == null) {
            StateValueSet legals = getLegalValueObject();
            defaultValue = selectBestValue(legals);
            setUnique(legals.isUnique());
        }

        StateValue initialValue = defaultValue;

        // postponed() must be decided before initValue, which reads it to choose between a full
        // set and an INCOMPLETE placeholder.
        if (postponeInit()) {
            postpone();
        } else {
            resetPostpone();
        }

        /*
        At this point, we should have a value set already. If for some reason we don't (e.g., the default value is invalid), it can be done in the specialized inits.
         */
        initValue(initialValue);

        // Runs after the first value is in place, so the base initialisation sees it.
        super.init();
        // If we still have not set a value, log this.
        if (getValue() == NOT_SET && getValueType() != StateConstants.ValueType.VAL_COMPONENT) {
            logger.trace(DebugController.TEST, "this variable has no value yet : {}", this);
        }

        logger.debug(DebugController.SUBOUT, "init for {}", getID());
    }

    /**
     * private function specifically to handle initialization with the defaultvalue
     */
    private void initValue(StateValue init) {
        // FAKEME variables receive no value here.
        if (getVarType() == StateConstants.VarType.FAKEME) {
            logger.debug(DebugController.NOTE, "found a fakemevar. Handled specially later : {}", this);
        } else if (postponed()) {
            // A postponed variable gets an INCOMPLETE value without processing or logic update. It
            // is registered for finish so that lateInit can choose the real value.
            if (getValueType() == StateConstants.ValueType.VAL_COMPONENT) {
                //does not have a value
                setValueStatus(ValueStatus.INCOMPLETE);
            } else {
                //these should only be check-set (checkAndUpdateConstraints) so lateinit() works
                setValueInternal(init, false, false, ValueStatus.INCOMPLETE, StateConstants.ConstraintType.SYSTEM);
            }
            deferFinish();
        } else {
            setValueInternal(init, ValueStatus.INIT, StateConstants.ConstraintType.SYSTEM);
            // A change of status during the initial set is logged but kept.
            if (getValueStatus() != ValueStatus.INIT) {
                logger.error("valuestatus was changed from initial");
            }
        }
    }

    // use state value selection
    private boolean uniqueSelection = false;

    /**
     * Both preferences apply on the default paths; only resetValue turns off the current value.
     */
    private static final boolean preferCurrentValue = true;
    private static final boolean preferDefaultValue = true;

    public final void setUnique(boolean unique) {
        logger.trace(DebugController.MARK, "setUnique to  {} on {}", unique, this);
        uniqueSelection = unique;
    }

    public final boolean isUnique() {
        return uniqueSelection;
    }

    protected final StateValue selectBestValue(StateValueSet vector) {
        return selectBestValue(vector, preferCurrentValue, preferDefaultValue);
    }

    /**
     * Returns the "best" value.
     */
    private final StateValue selectBestValue(StateValueSet choices, boolean curValueRelevant, boolean defValueRelevant) {
        // A unique set returns its only value at once. Otherwise soft preferences narrow the
        // choices, but only when they overlap them. Then the current value, the stored default,
        // NONE and finally the first value are tried. Example: choices {A,B}, current B and
        // default A return B; with curValueRelevant false they return A.
        if (choices == null || choices.isEmpty()) {
            // An empty set yields UNASSIGNED when the variable allows it. Otherwise it yields the
            // stored default, which can still be null.
            if (canUnassign()) {
                return StateValue.UNASSIGNED;
            } else {
                logger.error("called with empty vector on : {}. Returning default value.", this);
                return defaultValue;
            }
        } else {
            boolean unique = choices.isUnique();
            if (unique) {
                return choices.getFirst(getValueType());
            }
            if (softy != null) {
                StateValueSet soft_preferred = softy.getPreferredValues();
                soft_preferred.intersection(choices);
                if (soft_preferred.listSize() > 0) {
                    choices = soft_preferred;
                }
                logger.debug(DebugController.DEV, "soft preferred={}, new choices={}", soft_preferred, choices);
            }
            if (curValueRelevant) {
                StateValue value = getValue();
                if (value != null) {
                    if (choices.isIn(value)) {
                        return value;
                    }
                }
            }
            if (defValueRelevant) {
                if (defaultValue != null) {
                    if (choices.isIn(defaultValue)) {
                        return defaultValue;
                    }
                }
            }
            // When NONE is in the set but not allowed, it is removed from the list so getFirst
            // below does not pick it. String domains keep it, since "none" can be an ordinary
            // value there.
            if (choices.isIn(StateValue.NONE)) {
                if (canBeNone()) {
                    return StateValue.NONE;
                } else {
                    if (!canBeNone()) {
                        if (getValueType() == StateConstants.ValueType.VAL_STRING) {
                            logger.trace(DebugController.TEST, "NOT removing 'NONE' from string domain on {}", this);
                        } else {
                            logger.trace(DebugController.TEST, "removing 'NONE' from {}", this);
                            choices.getList().remove(StateValue.NONE);
                        }
                    }
                }
            }
            return choices.getFirst(getValueType());
        }
    }

    /**
     * This methods calculates the "best" default value. Logic variables and variables with a dynamic domain select it from their legal values,
     * all others use the stored default value.
     */
    protected final StateValue getDefaultValue() {
        // Logic variables and dynamic domains recompute the default from the current legal values
        // on every call. All others use the cached defaultValue.
        if (isLogic()) {
            StateValueSet legals = getLegalValueObject();
            return selectBestValue(legals);
        } else if (hasDynamicDomain()) {
            StateValueSet legals = getLegalValueObject();
            return selectBestValue(legals);
        }

        if (defaultValue == null) {
            // Reached when the default is needed before init has set it. The first domain value is
            // cached to end the cycle; an explicit initvalue avoids this.
            if (!isInitiated()) {
                logger.error(DebugController.MODEL, "Called cyclicly during init to calculate defaultvalue. Define the initvalue explicitly. On '{}'", this);
                defaultValue = getDomainObject().getValueSet().getFirst(getValueType());
                return defaultValue;
            } else {
                logger.error("no default value. Should not be possible : {}", this);
                StateValueSet legals = getLegalValueObject();
                defaultValue = selectBestValue(legals);
            }
        }
        return defaultValue;
    }


    /**
     * {@inheritDoc}
     * Here specially handled: clean up all the constraints for this variable.
     */
    @Override
    public void cleanUp() {
        if (cleanedUp()) {
            logger.error("this has already been cleaned up : {}", getFullID());
        } else {
            // After cleanup constraintResolver is null. Methods that check for null log or return
            // null; the others dereference it directly.
            if (constraintResolver != null) {
                constraintResolver.cleanUp();
                constraintResolver = null;
            }
            super.cleanUp();
        }
    }

    /**
     * Removes the value of this variable. It is set to the default value. If the variable can become unassigned, it sets that.
     */
    @Override
    public void unsetValue() {
        if (constraintResolver != null) {
            constraintResolver.unsetValue();
        }
        // Prefers the current value while it is still legal; resetValue below skips it and tries
        // the default first.
        StateValue defval = selectBestValue(getLegalValueObject(), preferCurrentValue, preferDefaultValue);
        setValueInternal(defval, true, true, ValueStatus.SELECTED, StateConstants.ConstraintType.SYSTEM);
    }

    @Override
    public void resetValue() {
        if (constraintResolver != null) {
            constraintResolver.unsetValue();
        }
        // Unlike unsetValue, the current value is not preferred, so a legal default replaces it.
        StateValue selected = selectBestValue(getLegalValueObject(), false, preferDefaultValue); //TODO preferCurrentValue is disabled, is that okay here?
        setValueInternal(selected, true, true, ValueStatus.SELECTED, StateConstants.ConstraintType.SYSTEM);
    }

    /**
     * Sets the allowed default or prefered value if that is allowed.

     @return true in case of success (legal value).
     */
    public boolean reset() {
        if (constraintResolver != null) {
            constraintResolver.unsetValue();
        }
        // For logic and dynamic-domain variables this can differ from defaultValue; the reference
        // comparison below only logs that case.
        StateValue newvalue = getDefaultValue();
        if (newvalue != defaultValue) {
            logger.trace(DebugController.TEST, "getDefaultValue found something else than default : {}/{}", defaultValue, newvalue);
        }
        // The control is re-initialised only when the set succeeded.
        boolean res = setValueInternal(newvalue, ValueStatus.INIT, StateConstants.ConstraintType.SYSTEM);
        if (res) {
            reinitControl();
        }
        return res;
    }

    private boolean settingValue = false;

    public boolean isSetting() {
        return settingValue;
    }

    /**
     * Snapshot of one set request, kept so that a nested request can be replayed after the outer
     * one ends.
     */
    private static class InternalSetData {
        public final StateValue value;
        public final ValueStatus status;
        private final StateConstants.ConstraintType from;
        public final boolean process;
        public final boolean updateLogic;

        public InternalSetData(StateValue value, ValueStatus status, StateConstants.ConstraintType from, boolean process, boolean updateLogic) {
            this.value = value;
            this.status = status;
            this.from = from;
            this.process = process;
            this.updateLogic = updateLogic;
        }

        @Override
        public String toString() {
            return "[value,status,from]=[" + (value == null ? "NULL" : value.getID()) + "," + status + "," + from + "]";
        }

    }

    /**
     * Holds the latest nested set request; non-null means a recursive set happened during the
     * current set.
     */
    private volatile InternalSetData bufferedSetData = null;

    public boolean recursiveSetDetected() {
        return bufferedSetData != null;
    }

    protected boolean inRollback = false;

    /**
     * {@inheritDoc}
     *
     * @param value        to be set.
     * @param process      whether the change should be processed.
     * @param updateLogic  whether the logic should be updated.
     * @param valuestatus  the new ValueStatus (as in {@link BaseVar})
     * @param from         the type of constraint that causes this set.
     */
    @Override
    public final boolean setValueInternal(StateValue value, boolean process, boolean updateLogic, ValueStatus valuestatus, StateConstants.ConstraintType from) {

        // While the world is resetting, every set is reported as accepted and nothing changes.
        if (getHolder().getWorld().isResetting()) {
            return true;
        }

        if (cleanedUp()) {
            logger.error("called eventhough it has been cleaned up! : {}", this);
            return true;
        }

        InternalSetData setValues = new InternalSetData(value, valuestatus, from, process, updateLogic);

        // While an outer set is still running, a nested call does not run set again. Outside a
        // rollback it either stores its request in bufferedSetData and returns true, or drops it
        // when value and status already match and nothing is buffered. Each stored request
        // overwrites the previous one, so only the last survives.
        if (settingValue) {
            // rollback calls back into this method while settingValue is still true; inRollback is
            // what lets that call fall through to set instead of being buffered.
            if (inRollback) {
                logger.warn("called during rollback : {}", this);
            } else {
                if (!value.equals(getValue()) || getValueStatus() != valuestatus || bufferedSetData != null) {
                    //we are currently recursively setting.
                    logger.warn("Storing set data ({}/{}) for recursive set on: {}", new Object[] { setValues.value, setValues.status, this });
                    bufferedSetData = setValues;
                    return true;
                } else {
                    logger.warn("Already in the process of setting. Set with same value again : {}", this);
                    return true;
                }
            }
        }

        try {
            boolean returnvalue = set(setValues);
            // The outer set returns early once it sees a buffered request, so the buffered value
            // and status replace the outer request. The replay goes straight to set and is not
            // followed by another replay here.
            if (bufferedSetData == null) {
                return returnvalue;
            } else {
                setValues = bufferedSetData;
                bufferedSetData = null;
                logger.warn("Setting with buffered set data ({}/{}) on: {}", new Object[] { setValues.value, setValues.status, this });
                return set(setValues);
            }
        } catch (Exception e) {
            if (getHolder().isDeleting()) {
                logger.error(DebugController.MODEL, "Component '" + getHolder() + "' has been deleted as a consequece of setting variable '" + this + "' to '" + setValues
                        + "'", e);
            } else {
                logger.error("Something went wrong while setting " + this + " to " + setValues, e);
            }
            settingValue = false;
            bufferedSetData = null;
            return false;
        }

    }

    private final boolean set(InternalSetData setValues) {
        if (getStateVector().getHolder().isResetting()) {
            logger.trace(DebugController.MARK, "called while resetting : {}", this);
        }

        StateValue oldvalue = getValue();
        ValueStatus oldstatus = getValueStatus();
        // A repeat of the current value and status is skipped, unless the old status is USER or
        // the call comes from LOGIC with updateLogic true. Example: value A with status INIT, set
        // again to A/INIT from SYSTEM, returns true without notifying anyone.
        if (setValues.value.equals(oldvalue) && setValues.status == oldstatus && oldstatus != ValueStatus.USER) {
            if (setValues.from == StateConstants.ConstraintType.LOGIC && !setValues.updateLogic) {
                logger.debug("Set with same value and status, not updating logic, skipping: {}", this);
                return true;
            } else if (setValues.from != StateConstants.ConstraintType.LOGIC) {
                logger.debug("Set with same value and status from {}, skipping: {}", setValues.from, this);
                return true;
            } else {
                logger.debug("Set with same value and status, but need to update on: {}", this);
            }
        }

        //mainly interesting for debugging
        logger.debug(DebugController.SUBIN, "{}, setting to {}", this, setValues.value);

        setIllegal(false);

        // The new value is written before the constraints and processing run, so they see it.
        // Every failure path below writes oldvalue and oldstatus back.
        updateValueMembers(setValues.value, setValues.status);

        //an event that needs to be processed should only look at the value and valuestatus of this variable
        settingValue = true;
        boolean checkedNoneIllegal = false;
        // NONE is only treated as illegal when it replaces a real value; a first set to NONE, or
        // NONE over NONE, passes. Component variables are cast to RoleVar here, so every
        // VAL_COMPONENT variable reaching this branch must be a RoleVar.
        if (!canBeNone() && setValues.value == StateValue.NONE && oldvalue != null && oldvalue != StateValue.NONE) {
            if (getValueType() == StateConstants.ValueType.VAL_COMPONENT) {
                //special NONE handling for RoleVars
                ComponentState compvalue = (ComponentState) ((RoleVar) this).getComponentValue();
                if (compvalue != null && !compvalue.isDeleting()) {
                    logger.warn("set with NONE which is not allowed on : {}", this);
                }
                checkedNoneIllegal = true;
                setIllegal(true);
            } else if (getValueType() == StateConstants.ValueType.VAL_STRING && isInDomain(setValues.value)) {
                logger.trace(DebugController.TEST, "testily allowing 'none' as a standard value for string domains : {}", this);
            } else {
                logger.warn("set with NONE which is not allowed on : {}", this);
                checkedNoneIllegal = true;
                setIllegal(true);
            }
        } else if (!this.hasDynamicDomain() && !getDomainObject().isInDomain(setValues.value)) {
            logger.error("value not in domain : {} on {}", setValues.value, this.getID());
            updateValueMembers(oldvalue, oldstatus);
            logger.debug(DebugController.SUBOUT, "FAILED SETTING {} to {}", this, setValues.value);
            settingValue = false;
            return false;
        }

        if (!constraintResolver.checkAndUpdateConstraints(setValues.value, oldvalue, oldstatus, setValues.updateLogic)) {
            // set values back to original stated
            updateValueMembers(oldvalue, oldstatus);
            logger.warn("value '{}' not allowed by constraints on: {}. Rolled back to previous value", setValues.value, this);
            settingValue = false;
            // Only a USER set raises CONSTRAINT_FAILED; other sets fail with just the log entry.
            if (setValues.status == ValueStatus.USER) {
                sendAPIStateEvent(StateEvent.StateEventType.CONSTRAINT_FAILED, "Constraint could not set value: " + setValues.value);
            }
            logger.debug(DebugController.SUBOUT, "FAILED SETTING {} to {}", this, setValues.value);
            return false;
        } else if (recursiveSetDetected()) {
            logger.warn("Recursive set detected after constraints. Aborting.");
            logger.debug(DebugController.SUBOUT, "Aborted setting {} to {}", this, setValues.value);
            return true;
        }

        boolean processingOk = true;

        //very specific check for illegal vars
        if (isIllegal()) {
            boolean newillegal = !isLegalValue(setValues.value);
            if (newillegal) {
                logger.info("An illegal variable has been set with another illegal value. Still illegal : {}", this);
            }
            if (!newillegal || !checkedNoneIllegal) {
                setIllegal(newillegal);
            }
        }

        if (setValues.process) {
            processingOk = processSetValue();
        }

        if (recursiveSetDetected()) {
            logger.warn("Recursive set detected after process. Aborting: {}", this);
            logger.debug(DebugController.SUBOUT, "Aborted setting {} to {}", this, setValues.value);
            return true;
        }

        // A failed processChange is undone through rollback, which itself re-enters
        // setValueInternal. A second failure while already rolling back returns false without
        // another rollback, so the two cannot loop.
        if (!processingOk) {
            logger.trace(DebugController.MARK, "rollback - processChanged failed on {} for: {}", this.getFullID(), setValues.value);
            if (inRollback) {
                logger.error("already in rollback : {}", this);
                logger.debug(DebugController.SUBOUT, "FAILED SETTING {} to {}", this, setValues.value);
                return false;
            }
            rollback(setValues.value, oldvalue, setValues.process, setValues.updateLogic);
        }

        settingValue = false;
        // INCOMPLETE values, as set by postponed initialisation, raise no change event.
        if (getValueStatus() != ValueStatus.INCOMPLETE) {
            notifyChange(oldvalue, oldstatus);
        } else {
            logger.debug(DebugController.NOTE, "not notifying for an incomplete value : {}", this);
        }

        // The control is only updated once the variable is initiated, and only when it is a
        // different object.
        if (isInitiated() && getControl() != this) {
            getControl().updateValue();
        }
        if (processingOk) {
            logger.debug(DebugController.SUBOUT, "{} has been set to {}", this, setValues.value);
        } else {
            logger.debug(DebugController.SUBOUT, "FAILED SETTING {} to {}", this, setValues.value);
            logger.error("FAILED SETTING {} to {}", this, setValues.value);
        }

        return processingOk;
    }

    /**
     * called from set-function, after updateValueMembers and before notificaton for synchronization with participants.
     * Checks that the value is "none" or otherwise gives the variable a chance to do something with the change (e.g., set other members).
     *
     * @return true if the variable can be set to the new value, false otherwise
     */
    protected final boolean processSetValue() {
        // Effects are processed before the NONE check, so they run for every value.
        processEffects();
        if (isNone()) {
            return processNone();
        }
        return processChange();
    }

    /**
     * Notifies the designuserinterface that a value has been set.
     */
    private void notifyChange(StateValue oldvalue, ValueStatus oldstatus) {
        if (getValue().equals(oldvalue) && oldstatus == getValueStatus()) {
            logger.debug(DebugController.STATE, "Variable '{}' set with same value='{} ({})'", new Object[] { getFullID(), getValue(), getValueStatus() });
        } else {
            logger.info(DebugController.STATE, "Variable '{}' changed from='{} ({})' to='{} ({})'", new Object[] { getFullID(), oldvalue, oldstatus, getValue(),
                    getValueStatus() });
        }

        // The VALUE_CHANGE event is sent even when value and status are unchanged.
        super.sendAPIStateEvent(StateEvent.StateEventType.VALUE_CHANGE, "");

        super.notifyStateChange();
    }


    /**
     * The activities that take place only when processing the set value fails.
     * <p>
     * The method should always reset the value to the previous one and the log file should maintain the rollback actions.
     *
     * @param value       the value that could not be processed.
     * @param oldvalue    value that needs to be returned to.
     * @param process     boolean.
     * @param updateLogic boolean.
     * @return boolean true value is the value has been rolled back.
     */
    // TODO: Check whether 'value' can be VarValue instead.
    protected boolean rollback(Selectable value, StateValue oldvalue, boolean process, boolean updateLogic) {
        // Restores oldvalue with status CONSEQUENCE. If that fails too, it falls back to NONE when
        // allowed, else to unsetValue. It returns true whatever the outcome.
        logger.warn("rollback." + getID() + " > wrong value '" + value + "', old value '" + oldvalue + "'");

        // some processing was done before the processChange call failed. Now we roll that back too if required
        inRollback = true;
        // inRollback must be set before this call. settingValue is still true in the failing set,
        // and without the flag this call would be buffered instead of restoring the old value.
        boolean returnValue = setValueInternal(oldvalue, process, updateLogic, ValueStatus.CONSEQUENCE, StateConstants.ConstraintType.SYSTEM);
        if (!returnValue) {
            logger.error("uhoh, this also went wrong!!");
            if (canBeNone()) {
                setValueInternal(StateValue.NONE, process, updateLogic, ValueStatus.CONSEQUENCE, StateConstants.ConstraintType.SYSTEM);
            } else {
                unsetValue();
            }
        }
        inRollback = false;
        return true;
    }

    /**
     * The specialize function required to call event and auxiliary functions.
     *
     * @return boolean value indicating whether the set value has been set successfully.
     */
    protected abstract boolean processChange();

    /**
     * very specialized functionality that should only really be handled by roleVars
     *
     * @return boolean value indicating whether the set value has been dealt with successfully.
     */
    protected boolean processNone() {
        // Only logs; it always returns true, so a NONE value never causes a rollback through this
        // method.
        if (!canBeNone() && !getDomainObject().isInDomain("none")) {
            logger.error("NONE is not an allowed value for : {}", getID());
        }
        return true;
    }


    /**
     * {@inheritDoc}
     * Here specialized handled: if the variable has constraints and one of these is illegal, the variable also is.
     */
    @Override
    public boolean isIllegal() {
        return super.isIllegal() || constraintResolver.hasIllegalConstraint();
    }

    /**
     * Checks if a value is legal; is anded with constraints.
     */
    public boolean isLegalValue(StateValue value) {
        StateValueSet legals = getLegalValueObject();
        return legals.isIn(value);
    }

    @Override
    public List<StateValue> getLegalValues() {
        StateValueSet legals = getLegalValueObject();
        return legals.getList();
    }

    public final StateValueSet getLegalValueObject() {
        if (constraintResolver == null) {
            logger.error("TEST DEVERROR - no constrainthandler initialized yet on {}", getFullID());
            return null;
        }
        return constraintResolver.getLegalValueObject();
    }

    /**
     * Specialized functions can modify this to add their custom legalvalues.
     * This should be implemented by setting the specific NONE, and UNASSIGNED members. Default is not allowed.
     */
    protected void filterLegalValues(StateValueSet legals) {

        if (!canBeNone() && legals.isIn(StateValue.NONE)) {
        }
        // A variable that can be unassigned always has UNASSIGNED among its legal values after
        // filtering.
        if (canUnassign() && !legals.isIn(StateValue.UNASSIGNED)) {
            legals.addValue(StateValue.UNASSIGNED);
        }

        if (constraintResolver.getConstantConstraint() != null) {
            // This variable has a constant constraint, restrict the legal values to it
            legals.filterSelect(constraintResolver.getConstantConstraint(), 1);
        }
    }

    /**
     * Returns the vector of values received from logic constraints.
     *
     * @return the logic values, or null if this variable has no constraints
     */
    public final Collection<StateValue> getLogicValues() {
        if (constraintResolver == null) {
            logger.error("only makes sense for constrained variables : {}", this);
            return null;
        }
        return constraintResolver.getLogicValues();
    }

    private boolean postponedInit = false;

    /**
     * functioncases
     *
     * @see StateVar#findFinishCase(StateValue, StateValueSet)
     */
    private static final int FC_NOVALUE = 1;
    private static final int FC_VALUE_LEGAL = 2;
    private static final int FC_DEFAULT_LEGAL = 3;
    private static final int FC_FIND_VALUE = 4;

    /**
     * Make sure that this variable does not set its log/def value just now. Used for special cases (right fields or instance-creation component vars)
     */
    protected final void postpone() {
        postponedInit = true;
    }

    protected final void resetPostpone() {
        postponedInit = false;
    }

    public final boolean postponed() {
        return postponedInit;
    }

    /**
     * {@inheritDoc}
     * Loading a value cancels a postponed initialization.
     */
    @Override
    public boolean loadValue(String stringValue, ValueStatus setStatus, MessageCollection messages) {
        // Clearing the postponement means finish does not run lateInit over the loaded value.
        resetPostpone();
        return super.loadValue(stringValue, setStatus, messages);
    }

    protected final boolean needFinish() {
        return postponed() || (constraintResolver != null && constraintResolver.postponedConstraint());
    }

    /**
     * Specialized functions can override this if they cannot initialize instantly (e.g., logic)
     */
    protected boolean postponeInit() {
        return false;
    }

    protected void deferFinish() {
        ((StateVectorRules) getStateVector()).deferFinish(this);
    }

    /**
     * The variable finishes the initializatio process.
     *
     * @return true if the variable could be given a suitable value
     */
    public boolean finish() {
        logger.trace(DebugController.MARK, "finishing {}", this);

        // Nothing to do unless init was postponed or a constraint is still pending.
        if (!needFinish()) {
            logger.trace(DebugController.TEST, "does not need finish : {}", this);
            return true;
        }

        StateValue cvalue = getValue();
        StateValueSet curLegals = getLegalValueObject();

        // A postponed variable first gets its value from lateInit, then any pending constraints
        // are finished. If lateInit fails, the code carries on with the steps below.
        if (postponed()) {
            resetPostpone();
            boolean result = lateInit(cvalue, curLegals);
            if (result) {
                if (constraintResolver.postponedConstraint()) {
                    return constraintResolver.finishConstraints();
                }
                return true;
            } else {
                logger.error("Could not set a suitable value during 'lateinit' : {}", this);
            }
        }

        if (constraintResolver.postponedConstraint()) {
            return constraintResolver.finishConstraints();
        }

        // Reached when no constraint is pending, and either init was not postponed or lateInit
        // failed.
        int finishcase = findFinishCase(cvalue, curLegals);
        boolean returnValue = validate(finishcase, cvalue, curLegals);
        if (!returnValue) {
            logger.error("Could not set a suitable value : {}", this);
        }
        return returnValue;
    }

    protected final boolean finishConstraints() {
        if (constraintResolver == null) {
            return true;
        }
        return constraintResolver.finishConstraints();
    }

    /**
     * Cases in order: isNone while the value differs from NONE, a legal current value, a legal
     * stored default, otherwise a fresh pick.
     */
    protected final int findFinishCase(StateValue curValue, StateValueSet curLegals) {
        if (isNone() && curValue != NONE) {
            return FC_NOVALUE;
        } else if (curLegals.isIn(curValue)) {
            return FC_VALUE_LEGAL;
        } else if (defaultValue != null && curLegals.isIn(defaultValue)) {
            return FC_DEFAULT_LEGAL;
        }
        return FC_FIND_VALUE;
    }

    /**
     * Called when a variable has postponed its initialization to a larger context, such as when right maps to left.
     * We follow the following order: constraint value, current value, default value, first value in the vector
     *
     * @return boolean - indicates that the variable has successfully initialized itself
     */
    protected boolean lateInit(StateValue curValue, StateValueSet curLegals) {
        // If the status is no longer INCOMPLETE, a value arrived in the meantime, for example
        // through loadValue. It is kept, and only its legality is reported.
        if (getValueStatus() != ValueStatus.INCOMPLETE) {
            logger.debug("Valuestatus is '{}' : {}", getValueStatus(), this);
            return curLegals.isIn(curValue);
        }

        // A value supplied by a constraint takes precedence over selection.
        if (constraintResolver.initValueFromConstraint()) {
            return true;
        }

        StateValue newvalue = selectBestValue(curLegals);
        boolean unique = curLegals.isUnique();
        setUnique(unique);
        ValueStatus status = unique ? ValueStatus.CONSEQUENCE : ValueStatus.INIT;
        return setValueInternal(newvalue, status, StateConstants.ConstraintType.SYSTEM);
    }

    /**
     * FC_NOVALUE and FC_FIND_VALUE share the default branch. A pick from a unique set is stored as
     * CONSEQUENCE, any other as INIT.
     */
    private boolean validate(int functioncase, StateValue cvalue, StateValueSet curLegals) {
        logger.error(DebugController.DEV, "Please tell Development that this line appears in the log");
        switch (functioncase) {
            case FC_VALUE_LEGAL:
                logger.trace(DebugController.MARK, "Already has a legal value '{}' on: {}", cvalue, this.getFullID());
                return setValueInternal(cvalue, ValueStatus.INIT, StateConstants.ConstraintType.SYSTEM);
            case FC_DEFAULT_LEGAL:
                logger.trace(DebugController.MARK, "the default value '{}' is legal: {}", defaultValue, this.getFullID());
                return setValueInternal(defaultValue, ValueStatus.DEFAULT, StateConstants.ConstraintType.SYSTEM);
            case FC_NOVALUE:
            case FC_FIND_VALUE:
            default:
                StateValue newvalue = selectBestValue(curLegals);
                boolean unique = curLegals.isUnique();
                setUnique(unique);
                ValueStatus status = unique ? ValueStatus.CONSEQUENCE : ValueStatus.INIT;
                return setValueInternal(newvalue, status, StateConstants.ConstraintType.SYSTEM);
        }
    }

    private BaseSoftProxy softy = null;

    /**
     * Adds a soft constraint to this variable.
     *
     * @param con the soft logic constraint
     */
    public void addSoftConstraint(LogicConstraint con) {
        if (softy == null) {
            softy = new SoftLogicProxy(this);
        }
        softy.assignConstraint(con);
    }


    /*
     * ************************************************** Functions to deal with constant constraint C_PICKED
     */

    /**
     * Sets the value as the only value for this variable. Implements the right field constant constraint
     *
     * @param value value of the state variable, passed as String
     */
    public void setConstantConstraint(String value) {
        // A null value, or one not found in the domain, clears the constant constraint instead of
        // setting it.
        if (value == null) {
            constraintResolver.setConstantConstraint(null);
            return;
        }
        StateValue vval = getDomainObject().findValue(value);
        if (vval == null) {
            logger.error("constant value not found in domain : {} of variable {}", value, this);
            constraintResolver.setConstantConstraint(null);
            return;
        }
        constraintResolver.setConstantConstraint(vval);
    }

    public void removeConstantConstraint() {
        constraintResolver.removeConstantConstraint();
    }

    public boolean hasConstantConstraint() {
        return constraintResolver.hasConstantConstraint();
    }

    public void setFrameConstraint(FrameConstraint frameconstraint) {
        constraintResolver.setFrameConstraint(frameconstraint);
    }

    public void removeFrameConstraint() {
        constraintResolver.setFrameConstraint(null);
    }

    public MirrorConstraint getMirrorConstraintSource() {
        if (constraintResolver == null) {
            return null;
        }
        return constraintResolver.getMirrorConstraintSource();
    }

    public boolean hasOtherOutput(Constraint constraint) {
        return constraintResolver.hasOtherOutput(constraint);
    }

    public boolean isAssignable() {
        // A variable with an output-only constraint reports itself as not assignable.
        return !constraintResolver.hasOutputOnlyConstraint();
    }

}
