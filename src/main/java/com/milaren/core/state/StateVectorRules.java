package com.milaren.core.state;

import com.milaren.core.ComponentState;
import com.milaren.core.GenericComponent;
import com.milaren.core.api.Component;
import com.milaren.core.api.Role;
import com.milaren.core.api.StateValue;
import com.milaren.core.proto.ConstraintData;
import com.milaren.core.proto.ConstraintSetData;
import com.milaren.core.proto.StateSetData;
import com.milaren.core.state.calculation.CalcController;
import com.milaren.core.state.calculation.CalculationExporter;
import com.milaren.core.state.calculation.stdcalculations.TableCalculation;
import com.milaren.core.state.logic.LogicConstraint;
import com.milaren.core.state.value.StateValueFactory;
import com.milaren.core.state.value.StateValueUtils;
import com.milaren.util.CollectionInitializer;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StateVectorRules extends StateVectorImpl {

    private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.StateVecSkeleton");


    /*****************************************************************************************
     *
     *  Construction, destruction
     *
     *****************************************************************************************/

    public StateVectorRules( GenericComponent holder, StateSetData data ) {
        super(holder, data);
    }

    @Override
    public void cleanUp() {
        logger.trace(DebugController.MARK, "cleanUp");
        // Rules are cleaned up before super.cleanUp(). This is the reverse of reset(), which
        // resets the superclass first.
        rulehandler.cleanUp();
        super.cleanUp();
    }

    @Override
    public void reset() {
        super.reset();
        rulehandler.reset();

    }


    /*****************************************************************************************
     *
     *  Initialization
     *
     *****************************************************************************************/

    @Override
    protected void initOneVar(StateVar var) {
        logger.debug(DebugController.SUBIN, "initOneVar : {}", var.getFullID());
        super.initOneVar(var);
        // Rule handling runs after the superclass has initialized the variable.
        rulehandler.handleOneVar(var);
        logger.debug(DebugController.SUBOUT, "initOneVar : {}", var.getFullID());
    }



    /*****************************************************************************************
     *
     * 	Finish
     *
     *****************************************************************************************/


    //TODO - maybe we should always create these, but for the moment just keep
    // them as empty lists and only initialize when something is added.
    private List<StateVar> finishers = Collections.emptyList();

    /**
     *  Set this variable to be finished later.
     */
    protected void deferFinish(StateVar var) {
        // The field starts as the immutable Collections.emptyList(), so it must be replaced by a
        // mutable list before add().
        finishers = CollectionInitializer.newIfEmpty(finishers);
        // Duplicates are detected with contains(), which uses equals() and a linear scan.
        if( finishers.contains(var)) {
            logger.trace(DebugController.DEV,"StateVar already defered : {}", var.getFullID());
            return;
        }
        finishers.add(var);
    }

    private List<RuleSystem> finishers_rules = Collections.emptyList();

    /**
     *   Rules which for some reason were not finished during the initial loading
     *   can be deferred for later.
     */
    protected void deferFinish(RuleSystem rules) {
        // This has the same lazy list and duplicate rule as the StateVar overload.
        finishers_rules = CollectionInitializer.newIfEmpty(finishers_rules);
        if( finishers_rules.contains(rules)) {
            logger.trace(DebugController.DEV, "Rule already defered : {}", rules);
            return;
        }
        finishers_rules.add(rules);
    }


    /**
     *   Finish non-finished StateVars.
     *
     *   Values that were set on jar-load time may not yet been set up
     *   correctly because there may have been references to other variables
     *   or components that didn't exist yet.
     *
     *   Here we deal with finishing that "half-set" happens when needed.
     *   This method should be called by the Loaders before (or at the same
     *   time) the components dispatch their 'after-load' subsystem message,
     *   because it is possible that the part initialization will depend on the values causing
     *   the state-variable finish to do eg. pin computation.
     *
     *    TODO - check what is the return value needed for.
     *
     */
    public final boolean finish() {
        logger.info(DebugController.KEYIN, "finish on {}", getID());
        // Variables are finished before the rule systems so that calculations run on finished
        // values. Swapping these steps lets a rule finish against half-set variables.
        boolean allVarsFinished = finishStateVars();
        //make sure all rules are only finished after the state variables, in
        // order to get results.
        deferAllCalculations();
        finishRules();

        if( !allVarsFinished ) {
            debugPrintVarsNotFinished();
        }

        logger.info(DebugController.KEYOUT, "finish on {}. Returning {}", getID(), allVarsFinished);
        return allVarsFinished;
    }


    private void deferAllCalculations() {
        for( RuleSystemHandle rsh : getRuleSystemHandles() ) {
            // rule type 3 denotes calculation rulesystems
            if( rsh.getRuleType() != ConstraintSetData.RULE_CALCULATION ) continue;
            // The cast relies on every RULE_CALCULATION handle holding a CalcController. Any other
            // type throws ClassCastException.
            CalcController calc = (CalcController) rsh.getRuleSystem();
            deferFinish(calc);
        }
    }

    private void debugPrintVarsNotFinished() {
        logger.trace(DebugController.TEST, "unsuccesful on {}. Not finished variables : {}", this, finishers);
        // The early return comes after the trace, so an empty list is still logged.
        if( finishers.isEmpty() ) return;

        for( StateVar var : finishers ) {
            if ( var.needFinish() ) {
                logger.trace(DebugController.TEST, "variable still needs finish : {}", var);
            } else {
                logger.trace(DebugController.TEST, "variable has been fixed : {}", var);
            }
        }
    }


    //TODO - should we 'isfinished' for rules which are not iterables, like logic rules...
    private boolean finishStateVars() {

        logger.trace(DebugController.MARK, "finishers are : {}", finishers);

        if( finishers.isEmpty() ) {
            return true;
        }

        boolean allVarsFinished = true;
        try {
            // Go through all the finishers. Some have not been able to
            // previously finish (which may be ok). We hope at least some would have
            // been able to be finished.
            // In any case, leave only the non-fixed variables back to finisherlist
            List<StateVar> curfinishers = finishers;
            // The list is swapped out before the loop because deferFinish() inside the loop adds
            // to the field. Afterwards the field holds only the variables that are still
            // unfinished.
            finishers = Collections.emptyList();

            for(StateVar var: curfinishers) {
                // A variable that does not need finishing counts as finished and is dropped from
                // the list.
                boolean varFinished = true;
                if( var.needFinish() ) {
                    varFinished = var.finish();
                }
                // This logs only when finish() and needFinish() disagree: true but still needing
                // finish, or false with nothing left to finish.
                if( varFinished == var.needFinish() ) {
                    logger.trace(DebugController.TEST, "DEVNOTE - return 'ok' value and (still) 'needFinish' are equal on {}. {}/{}", var.getID(), varFinished, var.needFinish() );
                }
                if( !varFinished ) {
                    deferFinish(var);
                }
                // One unfinished variable makes the whole result false. Example: results true,
                // false, true give false.
                allVarsFinished &= varFinished;
            }
            curfinishers = null;
        }
        catch(Exception e) {
            logger.error("DEVERROR - unexpected failure in finish on " + getHolder(), e);
        }
        return allVarsFinished;
    }


    private boolean finishRules() {
        logger.trace(DebugController.MARK, "finishers_rules are : {}", finishers_rules);

        // TODO - cleanup finish handling all together...

        if( finishers_rules.isEmpty() ) {
            return true;
        }
        List<RuleSystem> currentFinishers = finishers_rules;
        // This is the same swap as for the variables, so rules that fail are deferred into a fresh
        // list rather than the one being iterated.
        finishers_rules = Collections.emptyList();
        for( RuleSystem rule : currentFinishers ) {
            boolean ruleFinished = rule.finish();
            if( !ruleFinished ) {
                deferFinish(rule);
            }
        }
        currentFinishers = null;
        // The result is not used by finish().
        return true;
    }





    /*****************************************************************************************
     *
     *  Check status. Status are internal states that can point to potential problems.
     *
     **************************************************************************************** */

    /**
     *  Go through the vector and call 'isIllegal' and 'isInvalid' methods on the variables.
     *  Verifies that the variables do not have obvious inconsistencies.
     *
     *
     *  DEVNOTES
     *
     *  This is closely related to the destCheck method in the component, which is used
     *  to verify the calculate-process logic consistency.
     *
     *  The two methods are meant for different purposes. Both do some overlapping checks
     *  which gives milaren developers some extra safety.
     *
     *
     * 	TODO - maybe check also that type of value objects match between state vec vars
     * 	and changecontrollers ?
     *
     * 	@return bit flags: 2 = illegal, 4 = invalid, 1 = warning
     */

    public final int checkStatus() {

        int illegals = 0;
        int invalids = 0;
        int incompletes = 0;
        int nondomains = 0;
        int postpones = 0;
        int rule_illegals = 0;
        int rule_invalids = 0;

        // Check the state variables
        for( StateVar var : getStateVariables() ) {

            if( var.isIllegal() ) {
                illegals++;

                logger.error("Encountered an ILLEGAL variable : {}", var.getFullID() );

            }
            if( var.isInvalid() ) {
                invalids++;

                logger.warn("Encountered an INVALID variable : {}", var.getFullID() );
            }
            //TODO - check here if and how to complain...
            if( var.getValueStatus() == ValueStatus.INCOMPLETE ) {
                incompletes++;

                logger.warn("Encountered an INCOMPLETE variable : {}", var.getFullID() );
            } else if(var.getValueStatus() == null ) {

                logger.error("Encountered a NOTSET variable : {}", var.getFullID() );
            }

            if( !var.isInDomain( var.getValue()) ) {
                nondomains++;

                logger.error("Encountered a wrong value on variable : {}. The value is not in the domain : {}", var.getFullID(), var.getDomain() );
            }

            if( var.getValueType() == StateConstants.ValueType.VAL_COMPONENT ) {
                if( !var.isNone() ) {
                    if( !var.isDummyVariable() ) {
                        // The cast holds only for component-valued variables that are neither none
                        // nor dummy, which the checks above ensure.
                        Role roleVar = (Role)var;
                        Component comp = roleVar.getComponentValue();
                        if( comp == null ) {

                            logger.error("Encountered an inconsistent value on a role variable : {}. No component corresponding to the value.", var.getFullID());
                        }
                    }
                }
            }

            if( var.postponed() ) {
                postpones++;

                logger.error("Encountered an inconsistent variable : {}. The variable is still postponed", var.getFullID());
            }
        }


        //Check the rulesystems
        for( RuleSystemHandle rulehandle : rulehandler.getRuleSystemHandles() ) {
            if(rulehandle.isReference() ) {
                continue;
            }
            RuleSystem rules = rulehandle.getRuleSystem();
            if(rules.isIllegal() ) {
                logger.error("Component : {} - Encountered an 'Illegal' rulesystem : {}", getID(), rules);
                rule_illegals++;
            }
            if(rules.isInvalid() ) {
                logger.warn("Component : {} - Encountered an 'Invalid' rulesystem : {}", getID(), rules);
                rule_invalids++;
            }

          // TODO  if not in domain ?
        }

        // The flags combine. Example: one illegal variable plus one incomplete variable give 2 | 1
        // = 3. Zero means no problem was counted.
        int ret = 0;
        if( illegals != 0 || rule_illegals != 0 ) {
            ret |= 2;
        }
        if( invalids != 0 || rule_invalids != 0 ) {
            ret |= 4;
        }
        // Incomplete, out-of-domain and postponed variables all fold into the same warning bit 1.
        if( incompletes != 0 || nondomains != 0 || postpones != 0 ) {  //TODO fix all warnings to their correct values
            ret |= 1;
        }
        return ret;
    }



    /**
     *   Set a value on one variable.
     *   This method usually for testing purposes only...
     *
     */
    public void setVar(String varId, StateValue value) {
        StateVar var = getVar(varId);
        if( var == null ) {
            logger.error("not found : {}", varId);
            return;
        }
        // An unknown id is only logged and leaves every variable unchanged.
        var.setValue(value);
    }



    /**
     *  Disable all the rules
     */
    public void disableRules() {
        rulehandler.disableRules();
    }






    /*****************************************************************************************
     *
     *  RuleSystems
     *
     *
     *****************************************************************************************/

    private final RuleSystemHandler rulehandler = new RuleSystemHandler(this);

    public final Map<String , RuleSystemHandle> getRuleSystemMap() {
        return rulehandler.getRuleSystemMap();
    }

    @Override
    public final Collection<RuleSystemHandle> getRuleSystemHandles() {
        return rulehandler.getRuleSystemHandles();
    }

    @Override
    public final  RuleSystemHandle getRuleHandle(String id) {
        return rulehandler.getRuleHandle(id);
    }

    public void addRuleSystemHandle(RuleSystemHandle rulesystem) {
        rulehandler.addRuleSystemHandle( rulesystem );
    }


    /**
     *   Return a restriction objects that is related to the state.
     *
     *   TODO - currently this seems to be used only for  the RULENAME_VAR_INS_TYPICAL. Maybe the resltriction
     *   should be a static object of that class ?
     */
    public final Constraint getConstraint(String id, int rulenro) {
        return rulehandler.getConstraint(id, rulenro);
    }


    public Iterator getCalculations() {
        return rulehandler.getCalculations();
    }

    public CalcController getCalcController(String id) {
        return rulehandler.getCalcController(id);
    }


    private List<CalculationExporter> calculationExporters = Collections.emptyList();

    @Override
    public void addExternalCalculation(CalculationExporter calc) {
        calculationExporters = CollectionInitializer.newIfEmpty(calculationExporters);
        // Unlike deferFinish(), this does not deduplicate, so adding an exporter twice makes it
        // appear twice in the iterator.
        calculationExporters.add(calc);
    }
    @Override
    public final Iterator<CalculationExporter> getExternalCalculations() {
        // With nothing added, this iterates the shared empty list and has no elements.
        return calculationExporters.iterator();
    }





    /*****************************************************************************************
     *
     *  Structural
     *
     *
     *****************************************************************************************/


    /**
     *   Signal that a new component has been added to a group.

     *   Because many rules react on the component list, we need to
     *   notify the components.
     */
    public void addDependantComponent(ComponentState newcomp) {
        //TODO - muuta tassa group actioneiden restriktioiksi
        for( GroupControl gvar : getGroupControls() ) {
            // Every group control of this vector is notified, one after another.
            gvar.addedComponent(newcomp);
        }
    }

    /**
     *   Signal that a component has been removed from the group.
     *
     */
    public void removeDependantComponent(ComponentState comp) {
        // Note - because this method is exported to other classes, maybe group-things should not be private...
        //TODO - muuta tassa group actioneiden restriktioiksi

        for( GroupControl gvar : getGroupControls() ) {
            gvar.removedComponent(comp);
        }
    }





    /*****************************************************************************************
     *
     *  Special initializations
     *  TODO - these methods should be separated to the subclasses !
     *
     *****************************************************************************************/

    @Override
    void initializeSpecialRulesystem() {
        initializeTableCalculations();
    }

    private void initializeTableCalculations() {

        logger.debug(DebugController.SUBIN, "initialize.rulesystems");

        Iterator calcIterator = getCalculations();
        while( calcIterator.hasNext() ) {

            // The raw iterator is cast on every element, so anything other than a CalcController
            // throws ClassCastException.
            CalcController calcCtrl = (CalcController)calcIterator.next();
            if( calcCtrl.getCalculation() instanceof TableCalculation ) {
                logger.trace(DebugController.TEST,"testily initializing table calculation with generator");
                ((TableCalculation)calcCtrl.getCalculation()).init();
            }
        }

        logger.debug(DebugController.SUBOUT, "initialize.rulesystems");
    }




    /*****************************************************************************************
     *
     *  Init restrictions.
     *
     * 	Because during the initial loading, the restrictions may not have been able to set up yet (eg.
     *	references to other components are not created) we first create the the restrictions
     *	and the settings are updated later in the loading process.
     *
     * 	This concerns eg. locationbased restrictions - in those cases, we must later set the
     * 	restriction data once available.
     *
     *
     *****************************************************************************************/

    public void initRuleRestrictions(StateSetData statedata) {

        Collection<ConstraintSetData> lstpd = statedata.getConstraintSets();
        for ( ConstraintSetData condata : lstpd) {

            getHolder().getExtraData();

            int ruleType = condata.getRuleType();

            logger.debug(DebugController.SUBIN, "Creating rulesystem '{}' of type {}", condata.getID(), ConstraintSetData.ruleType(ruleType));

            // Only logic rule sets get restrictions here. Every other rule type is passed over.
            switch( ruleType ) {
                // rule type 1 denotes logic rulesystems
                case ConstraintSetData.RULE_LOGIC:
                    if( condata.hasRestrictions() ) {
                        Iterable<ConstraintData> lstcdata = condata.getConstraints();
                        for (ConstraintData con : lstcdata) {
                            ConstraintData.RestrictionData restriction = con.getRestriction();
                            if( restriction != null ) {
                                // The handle is looked up only for constraints that carry a
                                // restriction.
                                RuleSystemHandle rulesystemhandle = getRuleHandle(condata.getID());
                                createConstraintRestriction(rulesystemhandle, con);
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
            logger.debug(DebugController.SUBOUT, "Created rulesystem '{}' of type {}", condata.getID(), ConstraintSetData.ruleType(ruleType));

        }
    }


    private void createConstraintRestriction(RuleSystemHandle rulesystemhandle, ConstraintData cdata) {

        RuleSystem rulesystem = rulesystemhandle.getRuleSystem();

        // Constraint restriction set. Check that constraint exists
        LogicConstraint constraint = (LogicConstraint)rulesystem.getConstraint( cdata.getID() );

        // initialize a restriction
        ConstraintData.RestrictionData restriction = cdata.getRestriction();

        // The checks run in the order list, domain, chain, and the first match returns. A
        // restriction matching none of them changes nothing.
        if( restriction.isList() ) {

            // List entries are strings, converted with the selection type derived from the
            // constraint's value type.
            int type = StateValueUtils.valuetype2seltype( cdata.valueType );
            List<StateValue> list = new ArrayList<StateValue>();
            List<String> limitlist = restriction.getList();
            for( String string  : limitlist ) {
                StateValue value = StateValueFactory.create( string, type);
                list.add(value);
            }
            constraint.setRestriction(list, restriction.getPriority());
            return;
        }

        if( restriction.isDomain() ) {

            //TODO !!! - implementaatio

            return;
        }

        if( restriction.isChain() ) {

            LogicConstraint chainin = rulehandler.getLogicConstraint(restriction.getChainin());
            if( chainin == null ) {
                logger.error("Logic constraint '{}' not found in {}",  restriction.getChainin(), this );
            }
            constraint.setChainIn(chainin);
            return;
        }
    }




}
