/*
 * Makes a state variable follow the value of its mirror source. The constructor takes the
 * discretizer and dictionary settings from the variable's MIRROR constraint data, if there is any,
 * and copies the variable's domain as a working set for legal values. When the source changes,
 * constraintUpdated sends its value through translateValue and sets the result with CONSEQUENCE
 * status. filterLegalValues, allowedByOutput and isLegalValue all judge candidate values against
 * that same translated source value.
 */
package com.milaren.core.state;

import com.milaren.core.api.StateValue;
import com.milaren.core.proto.ConstraintData;
import com.milaren.core.proto.Table;
import com.milaren.util.Discretizer;
import com.milaren.util.debug.DebugController;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** the proxy takes care of structure and the possibility for the constraint to update the value through
 * the 'value' change mechanisms.
 * <br>
 *
 */

public class MirrorConstraintProxy extends ConstraintProxy<MirrorConstraint> {

    private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.MirrorConstraintProxy");

    /**
     * Both stay null unless the mirror constraint data sets them. checkCompatibility may later
     * install a CLOSEST discretizer when a continuous source feeds a discrete target.
     */
    private Discretizer filter=null;
    private Table dictionary=null;

    /**
     * Each call to getLegalValues filters and returns this same object, so its contents change
     * from call to call.
     */
    private StateValueSet mirrorLegals=null;

    MirrorConstraintProxy(StateVar control) {

        super("MirrorProxy of "+control.getID(), control);

        ConstraintData data = null;
        Collection<ConstraintData> innerConstraints = control.getData().getConstraints();
        // If several MIRROR entries exist, the last one wins, because the loop keeps overwriting
        // data.
        for (ConstraintData constraintData : innerConstraints) {
            if (constraintData.getConstraintType() == StateConstants.ConstraintType.MIRROR) {
                data = constraintData;
            }
        }
        if (data!=null) {
            initFilter(data);
            initDictionary(data);
        }
        else {
            logger.trace(DebugController.MARK, "no constraintdata - this can happen when using a chain");
        }

        mirrorLegals = StateValueSet.copyForDiscreteSet(getMyDomainObject().getValueSet());

    }



    private void initDictionary(ConstraintData data) {

        this.dictionary = data.getDictionary();

    }


    private void initFilter(ConstraintData data) {

        Discretizer.DiscretizeBehaviour behave = data.getDiscretizerBehaviour();

        // NONE leaves filter null, so translateValue passes values through without discretizing
        // them.
        if (behave==Discretizer.DiscretizeBehaviour.NONE) {
            return;
        }

        filter = new Discretizer(behave, getMyVar().getDomainObject() );
    }

    @Override
    protected void coordinateConstraintValue(MirrorConstraint constraint) {

        if (!constraint.isOutput()) return; // does not do anything on its input

        StateVar currentMirror = constraint.getSource();

        // The compatibility check runs before the first update, so a missing discretizer is
        // installed before any value is translated. A source that is not yet initiated is not
        // copied at this point.
        checkCompatibility(currentMirror);

        if (currentMirror.isInitiated()) {
            constraintUpdated();
        }
    }


    /**
     * A value-type mismatch with neither dictionary nor discretizer only logs a warning. When this
     * domain is discrete, the source's is not, and no discretizer exists, a CLOSEST discretizer
     * over this domain is installed.
     */
    private void checkCompatibility(BaseControl currentMirror) {

        if (dictionary==null && filter==null &&
                getMyVar().getValueType() != currentMirror.getValueType()) {
            logger.warn("the mirror-sources valuetype '{}' does not match this '{}' on : {}",
                    currentMirror.getValueType(), getMyVar().getValueType(), this);

            if (getMyVar().getValueType()==StateConstants.ValueType.VAL_INTEGER &&
                    currentMirror.getValueType()==StateConstants.ValueType.VAL_FLOAT) {

            }

        }

        if (filter==null && getMyDomainObject()!=null) {
            if (getMyDomainObject().isDiscrete() && !currentMirror.getDomainObject().isDiscrete()) { // continuous mapped on discrete
                logger.warn("No discretization specified between continuous and discrete variable. Setting 'closest' behaviour : {}", getMyVar());
                filter = new Discretizer(Discretizer.DiscretizeBehaviour.CLOSEST, getMyDomainObject());
            }
        }
    }




    @Override
    public boolean testAndUpdateValue(MirrorConstraint inputConstraint, StateValue newvalue, ValueStatus status) {

        logger.error(DebugController.DEV,"Not fully implemented yet: {}", this);
        return true;
    }



    /**
     * Any value is allowed while the source is missing or not initiated, or while loading.
     * Otherwise the value must be compatible with the translated source id under this variable's
     * value type, and a source value that cannot be translated forbids every value.
     */
    @Override
    public boolean allowedByOutput(StateValue value) {

        StateVar source = outputConstraint.getSource();

        if (source==null) // allow that the mirrored has no source
            return true;

        if (!source.isInitiated()) return true;
        if (isLoading()) return true;

        StateValue sourceValue = source.getValue();
        StateValue translatedSourceValue = translateValue(sourceValue);
        if (translatedSourceValue==null) {
            return false;
        }
        return StateCollator.compatibleValue(value,translatedSourceValue.getID(), getMyVar().getValueType());
    }


    /** Mirrors the current value of the source variable onto this variable.
     *
     * @return true if everything is performed (now or later) - or false if something went wrong.
     */
    @Override
    public boolean constraintUpdated() {

        if (outputConstraint==null || outputConstraint.getSource()==null) {
            logger.error("unexpectedly called with no current source: {}", this);
            return false;
        }

        // The returns below report success without touching the value when the source is
        // incomplete, postponed or resetting, when loading, or when a recursive set is detected.
        // They mean nothing failed, not that anything was set.
        StateVar var = outputConstraint.getSource();
        if (var.getValueStatus()==ValueStatus.INCOMPLETE) {
            logger.trace(DebugController.TEST, "Set with incomplete source variable: {}", var);
            return true;
        }


        if (!var.isInitiated()) {
        }

        if (var.postponed()) {
            logger.warn("Var is postponed: {}", this);
            return true; // it is the constraining var which has to be set first.
        }

        if (var.getHolder().isResetting()) {
            logger.warn("Var is resetting - ignoring: {}", this);
            return true;
        }

        if (isLoading()) {
            logger.trace(DebugController.TEST, "Called while loading. Ignoring change on {}",this);
            return true;
        }

        if (var.recursiveSetDetected()) {
            logger.warn("Recursive set detected before updating outputconstraint: {}",outputConstraint);
            return true;
        }

        // **************************************************
        // Now we have found the source we should mirror.
        // Check to see whether it is legal to mirror it.
        // **************************************************

        StateValue newvalue = var.getValue();
        logger.trace(DebugController.MARK, "New Value: {}",newvalue);

        // ************************************
        // Transform and filter to correct domainobject
        // ************************************
        newvalue = translateValue(newvalue);
        // A source value with no counterpart in this domain marks the proxy illegal and fails.
        if (newvalue == null) {
            logger.error("Not able to find the source value '{}' in target domain : {}", var.getValue(), getMyVar());
            setIllegal(true);
            return false;
        }

        // An illegal value is only warned about; it is still set below.
        if (!getMyVar().isLegalValue(newvalue)) {
            logger.warn("received new value which is illegal : {} on {}", newvalue, getMyVar());
        }

        // Repeating the same value that a constraint already set is ignored. An equal value with
        // another status is set again, so its status becomes CONSEQUENCE.
        if (getMyVar().getValue().equals(newvalue) && getMyVar().getValueStatus()==ValueStatus.CONSEQUENCE) {
            logger.trace(DebugController.TEST, "set with same value again - ignoring: {}", getMyVar());
            return true;
        }

        // The change is tagged with MIRROR as its constraint type; if it is refused, the proxy is
        // marked illegal.
        boolean flag = getMyVar().setValueInternal(newvalue, ValueStatus.CONSEQUENCE, StateConstants.ConstraintType.MIRROR);
        if (!flag) {
            logger.error("{} - could not mirror that value : {}", getMyVar(), var);
            setIllegal(true);
            return false;
        }

        return true;
    }


    /**
     * First the value is discretized when a filter exists. With a dictionary, the id is mapped,
     * but an empty table or a missing key keeps the id, and the result must be found in this
     * domain or null is returned. Finally the id is looked up in this domain. With dictionary
     * {on->1}, source value on becomes this domain's 1.
     */
    protected StateValue translateValue(StateValue newvalue) {
        if (filter!=null) {
            newvalue = filter.filter(newvalue);
            logger.trace(DebugController.MARK, "Filtered new Value: {}",newvalue);
        }

        if (dictionary!=null) {
            logger.trace(DebugController.TEST,"using test functionality 'dictionary' on: {}", this);
            String translatedvalue;
            if (dictionary.getTable().isEmpty()) {
                translatedvalue = newvalue.getID(); // simple int->int convert
            }
            else {
                if (dictionary.containsKey(newvalue.getID())) {
                    translatedvalue = dictionary.lookup(newvalue.getID());
                }
                else {
                    logger.trace(DebugController.TEST, "using dictionary on mirror. Value '{}' not found in the dictionary. Tentatively just change valuetype",
                            newvalue.getID());
                    translatedvalue = newvalue.getID();
                }
            }

            newvalue = getMyDomainObject().findValue(translatedvalue);
            if (newvalue==null) {
                logger.error("translated value '{}' not found in the domain of : {}", translatedvalue, getMyVar());
                return null;
            }

        }

        return getMyDomainObject().findValue(newvalue.getID());
    }


    /**
     * Narrows mirrorLegals with filterSelect on the translated source value. If the value cannot
     * be translated, the set is returned in whatever state the last call left it.
     */
    private StateValueSet getLegalValues() {
        // from the value of the other thing calculate the legal value of this one.

        StateVar source = outputConstraint.getSource();
        if (source==null) {
            logger.error(DebugController.DEV, "The outputconstraint has no source attached: {}", this);
            return null;
        }

        StateValue value = translateValue(source.getValue()); // this is also where we filter
        if (value==null) {
            logger.error(DebugController.DEV, "Inconsistent domains. The value of the source is not in the domain of the target. Value='{}', target='{}'",
                    source.getValue(), getMyVar());
            return mirrorLegals;
        }

        mirrorLegals.filterSelect(value);

        return mirrorLegals;
    }


    /**
     * filterLegalValuesWithoutMyself sets this flag around its intersection. Any filterLegalValues
     * call made in that span returns its input unchanged, so the mirror's own filter is not
     * applied.
     */
    private boolean tempdisable=false;

    public void filterLegalValuesWithoutMyself(StateValueSet set) {
        tempdisable = true;
        set.intersection(getMyVar().getLegalValueObject());
        tempdisable = false;
    }

    @Override
    public StateValueSet filterLegalValues(StateValueSet set) {

        // The set comes back unchanged with no output constraint, inside
        // filterLegalValuesWithoutMyself, when the constraint is disabled, or when the source is
        // missing. Otherwise it is intersected in place and returned.
        if (!hasOutputConstraint())
            return set;

        if (tempdisable)
            return set;

        if (!outputConstraint.isEnabled()) {
            return set;
        }

        StateValueSet legals = getLegalValues();

        if (legals==null)
            return set;

        // These can be different because the source and mirror value-sets may be different,
        // and/or a filter between the two

        set.intersection(legals);
        return set;
    }


    @Override
    protected boolean isLegalValue(StateValue newvalue) {
        if (outputConstraint==null) return true; // probably currently constructing

        // This needs exact equality with the translated current source value, not the id
        // compatibility that allowedByOutput uses.
        return newvalue.equals(translateValue(outputConstraint.getSource().getValue()));
    }




    @Override
    public void unsetValue(MirrorConstraint inputConstraint) {
        // not handled on a mirror
        logger.error("Unclear meaning on a Mirror constraint: {}", this);
    }




    @Override
    public String toString() {
        return "MirrorProxy for "+getMyVar()+" of "+ (outputConstraint==null?"Nothing":outputConstraint.getSource());
    }


    /**
     * Postponement is cleared first. Then the output constraint is coordinated only if it is
     * output-only, and so is each input constraint, though coordinateConstraintValue skips any
     * that are not marked as output.
     */
    @Override
    public boolean finishConstraint() {

        resetPostponed();

        if (hasOutputConstraint() && outputConstraint.isOutputOnly()) {
            coordinateConstraintValue(outputConstraint);
        }

        for (MirrorConstraint inputConstraint : inputConstraints) {
            coordinateConstraintValue(inputConstraint);
        }

        return true;
    }
}
