package com.milaren.core.state;

import com.milaren.core.api.StateValue;
import com.milaren.core.state.domain.StateDomain;
import com.milaren.util.CollectionInitializer;
import com.milaren.util.Selectable;
import com.milaren.util.debug.DebugController;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mediates the constraints of one StateVar: at most one output constraint and any number of input
 * constraints. A constraint that is both input and output sits in both places.
 */
public abstract class ConstraintProxy<C extends Constraint> implements StateListener {

    private static final Logger logger = LoggerFactory.getLogger(ConstraintProxy.class.getName());

    private final String id;

    private final StateVar var;

    protected C outputConstraint;

    /**
     * Starts as the shared immutable empty list. addInput replaces it before adding, and
     * removeConstraint restores the shared empty list once the list has emptied.
     */
    protected List<C> inputConstraints = Collections.emptyList();

    private boolean postponedUpdate = false;

    protected ConstraintProxy(String id, StateVar var) {
        this.id = id;
        this.var = var;
    }

    private ConstraintProxy() {
        this.id = "NULLPROXY";
        this.var = null; // can only be null in NULL_CONSTRAINT
    }

    /**
     * @return true, if the control is constrained by an output-constraint or an input-constraint
     */
    public final boolean hasConstraint() {
        return hasOutputConstraint() || ! this.inputConstraints.isEmpty();
    }


    /**
     * @return true, when the output-constraint/-handler is not null
     */
    public boolean hasOutputConstraint() {
        return this.outputConstraint != null;
    }

    /**
     * Method to be overruled if an INIT_ONLY Constraint is defined.
     * @return true if this constraint is by convention an INIT_ONLY one
     */
    public boolean hasInitConstraint() {
        return hasOutputConstraint();
    }


    /**
     * check the state of the var for loading, initiation and postponement. This should be called in all update-methods before
     * doing any work !
     * @return true, when the var is loading, not initiated or postponed
     */
    protected boolean skip() {
        if (isLoading()) {
            logger.trace(DebugController.MARK, "not updating handle on {} - because var is loading", this);
            postponeUpdate();
            // The var's finish is deferred only while the var is not yet postponed, so repeated
            // skips during loading do not defer it again.
            if (!var.postponed()){
                deferFinish();
            }
            return true;
        }
        if (!var.isInitiated()) {
            logger.trace(DebugController.MARK, "not updating handle on {} - because var is not initiated", this);
            return true;
        }
        if (var.postponed()) {
            logger.trace(DebugController.MARK, "not updating handle on {} - because var is postponed", this);
            return true;
        }
        return false;
    }

    protected final void postponeUpdate() {
        postponedUpdate = true;
    }

    protected final void resetPostponed() {
        postponedUpdate = false;
    }

    /**
     * Returns the domain's own instance that matches the value the var chose, not the chosen value
     * itself.
     */
    protected final StateValue selectBestValue(StateValueSet choices) {
        StateValue val = this.var.selectBestValue(choices);
        return var.getDomainObject().findValue(val);
    }

    /**
     * @return The {@link StateVar} of this proxy.
     */
    public final StateVar getMyVar() {
        return this.var;
    }

    protected final StateDomain getMyDomainObject() {
        return var.getDomainObject();
    }

    /**
     * defers the finishing of the var to which this proxy belongs
     */
    protected final void deferFinish() {
        var.deferFinish();
    }

    protected final void setIllegal(boolean flag) {
        var.setIllegal(flag);
    }

    /**
     * is called, when the var to which this proxy belongs is loading
     * @return true, when the var is loading
     */
    protected final boolean isLoading(){
        return var.getHolder().isLoading();
    }
    /**
     * is called by assignConstraint() to activate the given constraint
     * @param newConstraint
     *            - the constraint to be checked and be activated, if conditions are un-/met
     */
    protected abstract void coordinateConstraintValue(C newConstraint);

    /**
     * @param val - the value to be checked
     * 
     * @return true, if the value is legal
     */
    protected abstract boolean isLegalValue(StateValue val);

    @SuppressWarnings("unchecked")
    public final void assignConstraint(C newConstraint) {
        // is_output: set the outputConstraint
        final boolean newIsOutput = newConstraint.isOutput();
        // A second output constraint is logged and dropped. The existing one is kept, and neither
        // the input list nor the var's list changes.
        if (hasOutputConstraint() && newIsOutput) {
            logger.error(DebugController.MODEL, "Already have an output-constraint assigned : {}", this);
            if (this.outputConstraint == newConstraint){
                logger.debug(DebugController.NOTE,"the two constraints are the same : {}",outputConstraint);
            } else {
                logger.debug(DebugController.NOTE,"the two constraints are different : {}/{}",outputConstraint,newConstraint);
            }
            return;
        }
        // Exceptions from subclass or constraint callbacks are logged, not rethrown. Registration
        // steps that finished before the exception stay in place.
        try {

            // output-constraints can only assign themselves to one parent proxy
            if (newIsOutput) {
                this.outputConstraint = newConstraint;
                newConstraint.assignProxy(this);
            }

            // is_input: add assignedControl to out inputList
            if (newConstraint.isInput()) {
                addInput(newConstraint);
            }
            // Owner and var list are updated for every accepted constraint, whether input, output
            // or both.
            newConstraint.setOwner(getMyVar());
            this.var.addConstraintToList(newConstraint);

            // checks if control is already init = handshake finished
            if (skip()) {
                return;
            }

            // actually activate the given constraint here.
            coordinateConstraintValue(newConstraint);

        } catch (Exception e) {
            logger.error("assignConstraint",e);
        }
    }

    @SuppressWarnings("unchecked")
    private void addInput(C newConstraint) {
        // Collections.emptyList() rejects add, so the list must be replaced first.
        this.inputConstraints = CollectionInitializer.newIfEmpty(this.inputConstraints);
        this.inputConstraints.add(newConstraint);
    }

    /**
     * not to be used unless a real constraint, no matter if input or output, should be returned.
     * @return outputConstraint, if not null, otherwise the first
     */
    @SuppressWarnings("unchecked")
    protected final C getConstraint() {
        // With neither an output nor an input constraint, getFirstInput fails on the empty list.
        // Callers such as isEnabled and isConstraintIllegal check hasConstraint first.
        return hasOutputConstraint() ? this.outputConstraint : getFirstInput();
    }

    @SuppressWarnings("unchecked")
    protected final C getFirstInput() {
        return this.inputConstraints.get(0);
    }

    /**
     * remove this constraint immediately.
     */
    public final void removeConstraint(Constraint oldConstraint) {
        if (!hasConstraint()){
            return;
        }
        if (oldConstraint == null){
            return;
        }
        // Removing from the input list as well covers an output constraint that is also an input.
        if (oldConstraint == this.outputConstraint) {
            oldConstraint.removeProxy(this);
            this.outputConstraint = null;
        }
        this.inputConstraints.remove(oldConstraint);
        if (this.inputConstraints.isEmpty()){
            this.inputConstraints = Collections.emptyList();
        }
        var.removeConstraintFromList(oldConstraint);
    }

    /**
     * remove all constraints in this proxy, so that no ones is referencing to it anymore. (to be called when the var was dropped).
     */
    public void cleanUp() {

        // remove the output constraint
        removeConstraint(outputConstraint);

        // remove the input-only constraint
        // constraints which are used as input and output must be taken care of later
        for (Constraint c : inputConstraints) {
            // This loop only reads inputConstraints. The list is dropped as a whole afterwards, so
            // it is never modified during the iteration.
            if (c.isInputOnly()) {
                var.removeConstraintFromList(c);
            }
        }
        this.inputConstraints = Collections.emptyList(); // because it was not removed above!
    }


    /**
     * applies the value and status to all input constraints via testAndUpdateValue.
     */
    public boolean rollback(StateValue value, ValueStatus status) {
        // Same as testAndUpdateValue for all input constraints. NULL_CONSTRAINT overrides this to
        // return false.
        return this.testAndUpdateValue(value, status);
    }

    public abstract boolean finishConstraint();

    /**
     * depending on {@link C}, perform an init/update/rollback operation on the given state/value
     * 
     * @param val - the state variable's new value
     * @param status - tells us the status of this update (init/update/rollback)
     * @return false, if an input constraint failed to update
     */
    public final boolean testAndUpdateValue(StateValue val, ValueStatus status){
        // Returns true for an empty input list. Stops at the first failing constraint, so later
        // ones are not updated. A detected recursive set ends the loop but reports success.
        boolean result = true;
        for (C c : inputConstraints){
            if (var.recursiveSetDetected()){
                logger.warn("Recursive set detected before updating inputconstraint {}:",c);
                return true;
            }
            result = testAndUpdateValue(c, val, status);
            if (!result){
                return false;
            }
        }
        return result;
    }

    /**
     * depending on {@link C}, perform an init/update/rollback operation on the given state/value
     * @param _val - the state varable's new value
     * @param _status - tells us the status of this update (init/update/rollback)
     * @return true, if the update succeeded
     */
    public abstract boolean testAndUpdateValue(C c, StateValue _val, ValueStatus _status);


    /**
     * Checks the given value against this proxy's output-only constraint.
     * @return - true, if the given statevalue is OK for this constraint
     */
    public boolean isCompatible(StateValue value) {
        // Only an enabled, legal, output-only constraint restricts values, and anything passes
        // otherwise. UNASSIGNED always passes when the var can be unassigned.
        if (isEnabled() && ! isConstraintIllegal() && hasOutputConstraint() && outputConstraint.isOutputOnly()){
            if (getMyVar().canUnassign() && value == StateValue.UNASSIGNED){
                return true;
            }
            return allowedByOutput(value);
        } else {
            return true;
        }
    }

    /**
     * @return true, when the constraint is an output constraint and is only an ouput
     */
    public boolean hasOutputOnlyConstraint() {
        return hasOutputConstraint() && outputConstraint.isOutputOnly();
    }

    /**
     * virtual method, has to be overriden !
     * @return true, if value is contained in the legal-list of this output-~.
     */
    public abstract boolean allowedByOutput(StateValue value);

    /**
     * Takes the inputConstraints and for each sets the value for the belonging proxy to null.
     */
    public final void unsetValue() {
        for (C c : inputConstraints){
            unsetValue(c);
        }
    }

    /**
     * sets the value to null, idea is this variable is not in the constraining list from now on so that must be cleared
     */
    protected abstract void unsetValue(C constraint);

    /**
     * cuts stateList down to legal-list of this constraint
     * @param stateList - the current stateList
     * @return the filtered set of legal values
     */
    public abstract StateValueSet filterLegalValues(StateValueSet stateList);


    /**
     * creates a clone of the domain's value set, filtered by the given list.
     * @param list
     * @return the filtered value set
     */
    protected final StateValueSet createLegalValueSet(List<StateValue> list) {
        return this.getMyDomainObject().getValueSet().cloneAndFilter(list);
    }

    public boolean isEnabled() {
        // hasConstraint is checked first so that getConstraint never reads an empty input list.
        return hasConstraint() && getConstraint().isEnabled();
    }

    /**
     * Update the value!
     */
    @Override
    public final boolean stateValueChanged(Selectable source) {
        logger.debug(DebugController.SUBIN, "Update of constraint from source {} via {}", source.getID(), this);
        boolean result = constraintUpdated();
        logger.debug(DebugController.SUBOUT, "Update of constraint from source {} via {}", source.getID(), this);
        return result;
    }

    public abstract boolean constraintUpdated();

    public Collection<StateValue> getAllValues() {
        logger.error("not meaningfull for this type of constraint : {}",this);
        // Returns null here, so callers must handle a null collection.
        return null;
    }

    public final boolean isPostponed() {
        return postponedUpdate ;
    }

    /**
     * @return true, if there is no constraint, otherwise whether the output constraint (or the first input constraint) is illegal.
     */
    public boolean isConstraintIllegal() {
        // Having no constraint counts as illegal. NULL_CONSTRAINT overrides this to return false.
        if (! hasConstraint()){
            return true;
        }else{
            return getConstraint().isIllegal();
        }
    }

    @Override
    public final String getID() {
        return id;
    }

    @Override
    public String toString() {
        return getID();
    }

    /**
     * Shared proxy for vars without constraints. It is built by the private constructor, so var is
     * null. The overrides and the empty input list keep the inherited loops and checks from
     * reading var.
     */
    public static final ConstraintProxy<?> NULL_CONSTRAINT = new ConstraintProxy<Constraint>() {

        public boolean finishConstraint() {
            return true;
        }

        public StateValueSet filterLegalValues(StateValueSet defaultValues) {
            return defaultValues;
        }

        public boolean constraintUpdated() {
            return false;
        }

        public boolean isEnabled() {
            return false;
        }

        public Collection<StateValue> getAllValues() {
            return null;
        }

        public String toString() {
            return "Null Constraint - No Constraint defined";
        }

        @Override
        public boolean isConstraintIllegal() {
            return false;
        }

        @Override
        public boolean rollback(StateValue nextvalue, ValueStatus nextstatus) {
            return false;
        }

        @Override
        public boolean hasOutputConstraint() {
            return false;
        }

        @Override
        public void cleanUp() {
        }

        @Override
        public boolean isCompatible(StateValue value) {
            return true;
        }

        public boolean hasInitConstraint() {
            return false;
        }

        public boolean hasOutputOnlyConstraint() {
            return false;
        }

        @Override
        protected void coordinateConstraintValue(Constraint newConstraint) {
        }

        @Override
        protected boolean isLegalValue(StateValue val) {
            return false;
        }

        @Override
        public boolean testAndUpdateValue(Constraint c, StateValue _val, ValueStatus _status) {
            return false;
        }

        @Override
        public boolean allowedByOutput(StateValue testvalue) {
            return false;
        }

        @Override
        protected void unsetValue(Constraint constraint) {
        }

    };
}
