/*
 * Limits the legal values offered for a controlled variable according to a Mode. Static modes
 * return the controllee's domain, its legal values, or only its current value. The filter modes
 * intersect the controllee's domain or legal values with the legal values of a second variable.
 * DYNAMIC takes the mode from a string variable whose values must be value, domain or legals, and
 * follows its changes through a state listener. The constructor records the configured mode, and
 * init looks up the controlling variable; if that fails, the mode falls back to DOMAIN.
 */
package com.milaren.core.state;

import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateValue;
import com.milaren.core.proto.StateData;
import com.milaren.util.Selectable;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** a specific kind of controller which filters the legal values.  According to a Mode,
*   defined either statically or dynamically through a string control variable.
*
*/
public class LegalFilterControl extends SingleControl {

    private final static Logger logger = LoggerFactory.getLogger("com.milaren.core.state.LegalFilterControl");

    /**
     * DYNAMIC is never the active mode. It only marks that the active mode comes from a
     * controlling variable, and that variable can select only VALUE, DOMAIN or LEGALS.
     */
    public enum Mode {
        VALUE,
        DOMAIN,
        LEGALS,
        FILTERDOMAIN,	// Filtered through a variable.
        FILTERLEGALS,
        DYNAMIC
    }

    /**
     * initialMode keeps the configured mode so init knows which kind of controlling variable to
     * set up; mode is the one getLegalValues uses, and it can change later.
     */
    private final Mode initialMode;
    private Mode mode;
    private final String controllingVarId; // if dynamic legalmode, or if legaldomain is dynamic var name, else null
    private StateControl controllingVar;        // if dynamic legalmode, or if legaldomain is dynamic var, else null

    public LegalFilterControl(StateVector svec, StateData se) {

        super(svec, se);

        initialMode = se.mode;
        // DYNAMIC starts out as DOMAIN until init reads the controlling variable, so
        // getLegalValues returns the domain if it is called earlier.
        mode = initialMode==Mode.DYNAMIC ? Mode.DOMAIN : initialMode;
        controllingVarId = se.controllingVar;
    }


    @Override
    public void init(){

        super.init();
        // Only DYNAMIC and the two filter modes depend on another variable. When their setup
        // fails, the error is logged and the mode becomes DOMAIN, so init itself never fails.
        switch (initialMode) {
            case DYNAMIC:
            {
                boolean flag = initDynamicLegalModeVariable(controllingVarId);
                if (!flag) {
                    logger.error("dynamic control variable failed. Resetting legalmode to 'domain' : {}", this);
                    mode = Mode.DOMAIN;
                }
                break;
            }

            case FILTERLEGALS:
            case FILTERDOMAIN:
                boolean flag = initFilterVariable(controllingVarId);
                if (!flag) {
                    logger.error("setting dynamic filter variable failed. Resetting legalmode to 'domain' : {}", this);
                    mode = Mode.DOMAIN;
                }
            default: break; // Statemode is static and not relying on other variables
        }
    }

    /**
     * VALUE gives a fixed-size, one-element list holding the controllee's current value. The
     * filter modes read the controlling variable's legal values at call time, so their result
     * follows that variable.
     */
    @Override
    public List<StateValue> getLegalValues() {

        switch (mode) {
            case DOMAIN:
                return getControllee().getDomain();
            case LEGALS:
                return getControllee().getLegalValues();
            case VALUE:
                return Arrays.asList(getControllee().getValue());
            case FILTERLEGALS:
                return filterLegalLegal();
            case FILTERDOMAIN:
                return filterDomainLegal();
            default: break;
        }
        logger.error("unrecognized legalmode: {}", mode);
        return getControllee().getLegalValues();
    }


    private List<StateValue> filterDomainLegal() {
        return filter(getControllee().getDomain());
    }



    private List<StateValue> filterLegalLegal() {
        return filter(getControllee().getLegalValues());
    }

    /**
     * Intersects the controllee's values with the current legal values of the controlling
     * variable. With no controlling variable, it returns the controllee's legal values unfiltered,
     * even in FILTERDOMAIN mode.
     */
    private List<StateValue> filter(Collection<StateValue> controlleeValues) {

        if (controllingVar==null) {
            logger.error("legalmode is 'filtered' but the filter variable is not available : {}", this);
            return getControllee().getLegalValues();
        }
        Collection<StateValue> filtervarLegals = controllingVar.getLegalValues();
        return StateValueSet.intersectionSemiDiscrete(controlleeValues, filtervarLegals);
    }



    /**
     * Maps the controlling variable's value id to VALUE, DOMAIN or LEGALS, ignoring case, so
     * "Legals" selects LEGALS. A null controlling variable or any other value logs an error and
     * selects DOMAIN.
     */
    private void updateDynamicLegalMode() {

        if (controllingVar==null) {
            logger.error("getLegalMode from variable - mode is dynamic, but no control variable found : "+this);
            mode = Mode.DOMAIN;
            return;
        }

        String modestr = controllingVar.getValue().getID();

        if (modestr.equalsIgnoreCase("domain")) {
            mode = Mode.DOMAIN;
            return;
        }
        if (modestr.equalsIgnoreCase("value")) {
            mode = Mode.VALUE;
            return;
        }
        if (modestr.equalsIgnoreCase("legals")) {
            mode = Mode.LEGALS;
            return;
        }
        logger.error("unrecognized value : {} from variable : {}", modestr, controllingVar);
        mode = Mode.DOMAIN;
    }


    /**
     * The variable is accepted only if it exists, is string-valued, and every domain value is
     * value, domain or legals, so any later value can be mapped. It then adds a listener that
     * remaps the mode on every change. Any rejection returns false before a listener is added.
     */
    private boolean initDynamicLegalModeVariable(String varname) {

        this.controllingVar = getStateVector().getControl(varname);
        if (controllingVar==null) {
            logger.error("variable not found : {}", varname);
            return false;
        }
        if (controllingVar.getValueType()!=StateConstants.ValueType.VAL_STRING) {
            logger.error("control variable '{}' has wrong valuetype - must be string or boolean", controllingVar);
            return false;
        }

        for (StateValue value : controllingVar.getDomain()) {
            if (!StateCollator.equalValue(value,"value") &&
                    !StateCollator.equalValue(value,"domain") &&
                    !StateCollator.equalValue(value,"legals") ) {
                logger.error("control variable '{}' has unhandled domain value : {}", controllingVar, value);
                return false;
            }
        }
        controllingVar.addStateListener(new StateListenerAdapter() {
            @Override
            public boolean stateValueChanged(Selectable source) {
                updateDynamicLegalMode();
                return true;
            }});
        updateDynamicLegalMode(); // to make sure it is initiated at least once.
        return true;
    }

    /**
     * The filter variable is accepted only when its value type equals this control's, for example
     * a float control filtered by a float variable. A component-typed control against a string
     * variable gets its own message, and every other mismatch is rejected too.
     */
    private boolean initFilterVariable(String varname) {

        this.controllingVar = getStateVector().getControl(varname);
        if (controllingVar==null) {
            logger.error("variable not found : {}", varname);
            return false;
        }
        if (controllingVar.getValueType()==getValueType()) {
            return true;
        }
        // A component-valued control filtered by a string variable is not supported.
        if (getValueType().isProto() &&
                controllingVar.getValueType()==StateConstants.ValueType.VAL_STRING) {
            logger.error("Incompatible valuetypes, special case component/string disabled.");
            return false;
        }

        logger.error("control variable '{}' has wrong valuetype - must be '{}' same as this : {}", controllingVar, getValueType(), this);
        return false;
    }


    @Override
    public String toString() {
        if (getControllee()==null) {
            return "LegalFilterControl with no Variable";
        }
        return "LegalFilterControl of "+getControllee();
    }

}
