/*
 * Base for logic rule systems: it reports the logic rule type, never reports itself illegal, and
 * ties enabling to the holder's load cycle.
 */
package com.milaren.core.state.logic;

import com.milaren.core.GenericComponent;
import com.milaren.core.proto.ConstraintSetData;
import com.milaren.core.state.CommonRuleSystem;
import com.milaren.core.state.StateVector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LogicController extends CommonRuleSystem {

    private static final Logger logger = LoggerFactory.getLogger(LogicController.class.getName());


    /**
     * Constructor is protected.
     *
     * @param data  variable constraint declaration for subsequent preprocessing
     * @param state statevector
     */
    protected LogicController(ConstraintSetData data, StateVector state) {
        super(data, state);
    }


    @Override
    public final int getRuleType() {
        return ConstraintSetData.RULE_LOGIC;
    }

    @Override
    public boolean isIllegal() {
        return false;
    }


    //-----------------------------------------------------------------------
    // Initialization
    //-----------------------------------------------------------------------
    @Override
    public void init() {
        // During loading the controller starts disabled and requests a deferred finish, and finish
        // does nothing until loading has ended.
        if (getState().getHolder().isLoading()) {
            setEnabled(false);
            deferFinish();
        }
    }


    @Override
    public boolean finish() {
        if (getState().getHolder().isLoading()) {
            return true;
        }
        // Once loading is over, controllers not disabled initially are enabled; finish returns
        // true in every case.
        if (!isDisabledInitially()) {
            setEnabled(true);
        }
        return true;
    }

    public static void cleanUpStatic() {
    }


    //-----------------------------------------------------------------------
    // Disabling control
    //-----------------------------------------------------------------------

    // Set on reenabling when the holder is neither loading nor post-loading.
    protected boolean isEnabling=false;

    @Override
    public void reenabled() {
        GenericComponent holder = getState().getHolder();
        // isEnabling is true only when re-enabled outside both loading and post-loading.
        isEnabling = !holder.isLoading() && !holder.isPostLoading();
    }


    /**
     * Resets the logic controller to a state ready to reload logic structures.
     */
    @Override    
    public abstract void reset();



    //-----------------------------------------------------------------------
    // Cleanup
    //-----------------------------------------------------------------------

    @Override
    public void cleanUp() {
        super.cleanUp();
    }


}
