/*
 * Copies into a target variable the value of whichever source control the current value of a
 * "switch" control selects. On init the control resolves the target variable and the controlling
 * control from constants in its supplementary dataset, listens to the controlling control, and
 * runs updateTargetVar once. updateTargetVar maps the switch value's ID through a table to a
 * source control name, moves its listener onto that source when the switch changed, and copies the
 * source value into the target. The control itself cannot be set, and its domain is borrowed from
 * the target variable.
 */
package com.milaren.core.state.custom;

import com.milaren.core.api.Dataset;
import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateValue;
import com.milaren.core.constants.ControlType;
import com.milaren.core.proto.DomainData;
import com.milaren.core.proto.StateData;
import com.milaren.core.proto.Table;
import com.milaren.core.state.BaseControl;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateListener;
import com.milaren.core.state.StateListenerAdapter;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVector;
import com.milaren.core.state.ValueStatus;
import com.milaren.core.state.domain.StateDomain;
import com.milaren.core.state.value.StateValueFactory;
import com.milaren.util.Selectable;
import com.milaren.util.debug.DebugController;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwitchMirrorControl extends BaseControl {

    private static final Logger logger = LoggerFactory.getLogger(SwitchMirrorControl.class
            .getCanonicalName());

    public static final String CUSTOMTYPE = "switchmirror";

    private static final String TABLE_SET_VAR_REF = "tableMirrorSources";

    /**
     * String: variable name containing the state of the 'switch' the mirror is
     * based on.
     */
    private static final String VAR_CONTROLLING = "controlling_variable";

    /**
     * Variable: variable that is mirror by this control
     */
    private static final String VAR_SETVARIABLE = "mirrortarget";

    /**
     * Returned by getValue whenever the last update did not succeed.
     */
    private static final StateValue DEFAULT_VALUE = StateValueFactory.string(
            "");

    private StateValue value = null;

    /**
     * Starts true, so getValue returns DEFAULT_VALUE until updateTargetVar completes once.
     */
    private boolean invalid = true;

    private Dataset dataset = null;

    private StateControl controllingControl = null;

    private StateVar targetControl = null;

    /**
     * The source control currently being mirrored; paired with mirrorListener so the old listener
     * can be removed when the switch selects another source.
     */
    private StateControl mirrorVar = null;

    private StateListener mirrorListener = null;

    public SwitchMirrorControl(final StateVector state, final StateData data) {
        super(state, data);
        // Cached here because init and every update read their constants and table from this
        // dataset.
        this.dataset = getData().getSupData();
    }

    @Override
    public void init() {
        super.init();

        // Each failed lookup below returns early, so no listener is added and updateTargetVar
        // never runs, leaving the control invalid.
        if (!this.dataset.existConstant(VAR_SETVARIABLE)) {
            logger.error("data tag for {} not found on {}", VAR_SETVARIABLE, getID());
            return;
        }

        final String setVar = this.dataset.getConstantValue(VAR_SETVARIABLE);
        this.targetControl = getStateVector().getVar(setVar);
        if (this.targetControl == null) {
            logger.error("{} not found on {}", VAR_SETVARIABLE + "=" + setVar, getID());
            return;
        }

        if (!this.dataset.existConstant(VAR_CONTROLLING)) {
            logger.error("data tag for {} not found on {}", VAR_CONTROLLING, getID());
            return;
        }
        final String ctrlVar = this.dataset.getConstantValue(VAR_CONTROLLING);
        this.controllingControl = getStateVector().getControl(ctrlVar);
        if (this.controllingControl == null) {
            logger.error("{} not found on {}", VAR_CONTROLLING + "=" + ctrlVar, getID());
            return;
        }

        // The switch listener passes true so that every switch change also moves the mirror
        // listener to the newly selected source.
        this.controllingControl.addStateListener(new StateListenerAdapter(
                "StateListener for " + this) {
            @Override
            public boolean stateValueChanged(final Selectable source) {
                return updateTargetVar(true);
            }
        });
        // Initial sync so the target matches the current switch position before any change event
        // arrives.
        updateTargetVar(true);
    }

    private boolean updateTargetVar(final boolean updateListeners) {
        // Clearing state first means every early return below leaves the control invalid.
        this.invalid = true;
        this.value = null;

        if (!this.dataset.existTable(TABLE_SET_VAR_REF)) {
            logger.error("unable to find table {}", TABLE_SET_VAR_REF);
            return false;
        }
        // The key is the ID of the switch's current value; if that ID is "A" and the table maps
        // "A" to "srcA", the control named srcA becomes the source.
        final String varName = this.dataset.lookupInTable(TABLE_SET_VAR_REF,
                this.controllingControl.getValue().getID());
        if (varName == null) {
            logger.error("unable to locate the variable name entry for {}",
                    this.controllingControl.getValue().getID());
            return false;
        }

        // Matched case-insensitively; the target is reset and the result of reset is returned,
        // invalid stays true, and any listener on the previous source is left in place.
        if (varName.equalsIgnoreCase("ignore")) {
            logger.trace(DebugController.TEST,
                    "encountered 'ignore' in the control table for '{}'. "
                            + "Testily reseting the target variable : {}",
                    this.controllingControl.getValue().getID(), this.targetControl);
            return this.targetControl.reset();
        }

        final StateControl currentSource = getStateVector().getControl(varName);
        if (currentSource == null) {
            logger.error("unable to locate the variable {}", varName);
            return false;
        }
        // Only a switch change rewires listeners; a change of the source itself calls with false
        // and just recopies its value.
        if (updateListeners) {
            // The old listener is removed first so only one source at a time drives the target.
            if (this.mirrorVar != null) {
                this.mirrorVar.removeStateListener(this.mirrorListener);
            }
            this.mirrorListener = new StateListenerAdapter("StateListener for " + this) {
                @Override
                public boolean stateValueChanged(final Selectable source) {
                    return updateTargetVar(false);
                }
            };
            this.mirrorVar = currentSource;
            this.mirrorVar.addStateListener(this.mirrorListener);
        }

        this.value = currentSource.getValue();
        // If the target rejects the value, value is cleared and invalid stays true, so getValue
        // falls back to the default.
        if (!this.targetControl.setValue(this.value)) {
            logger.warn(
                    "unable to set the target control '" + this.targetControl
                            + "', with the value : " + this.value
                            + ". This control is considered 'invalid'.");
            this.value = null;
            return false;
        }
        this.invalid = false;
        return true;
    }

    @Override
    public StateValue getValue() {
        if (isInvalid()) {
            // Overwrites the cached value with the empty-string default while invalid.
            this.value = DEFAULT_VALUE;
        }
        return this.value;
    }

    @Override
    public List<StateValue> getLegalValues() {
        // Legal values and domain are both the target's domain list.
        return getDomain();
    }

    @Override
    public List<StateValue> getDomain() {
        return getDomainObject().getList();
    }

    @Override
    public ControlType getControlType() {
        return ControlType.CUSTOM;
    }

    @Override
    public StateDomain getDomainObject() {
        // Null when init stopped before resolving the target variable; getDomain then dereferences
        // this result.
        if (this.targetControl == null) {
            logger.error("targetControl is null");
            return null;
        }
        return this.targetControl.getDomainObject();
    }

    @Override
    public void addStateListener(final StateListener listener) {
        super.addListener(listener);
    }

    @Override
    public void removeStateListener(final StateListener listener) {
        super.removeListener(listener);
    }

    @Override
    public boolean setValue(final StateValue value) {
        // The value is derived only from the selected source, so both setters refuse and return
        // false.
        logger.error("not legal to set the value of a SwitchMirrorControl");
        return false;
    }

    @Override
    public boolean setValue(final String value) {
        logger.error("not legal to set the value of a SwitchMirrorControl");
        return false;
    }

    @Override
    public boolean isIllegal() {
        return false;
    }

    @Override
    public boolean isInvalid() {
        return this.invalid;
    }

    @Override
    public ValueStatus getValueStatus() {
        // Reported as a consequence because the value is always computed from other controls.
        return ValueStatus.CONSEQUENCE;
    }

    @Override
    public boolean isNone() {
        return false;
    }

    @Override
    public void updateValue() {
        /* no need to update */
    }

    /**
     * Shared by all instances of this class and built on the first call to getDefaultDomainData.
     */
    private static DomainData defaultdomaindata = null;

    @Override
    public DomainData getDefaultDomainData() {
        if (defaultdomaindata == null) {
            // The default domain is string-typed, marked dynamic and compliant, matching the
            // string DEFAULT_VALUE.
            final Table.ContentType contenttype = StateDomain.valueType2contentType(StateConstants.ValueType.VAL_STRING);
            final DomainData domdata = new DomainData("defaultdomain",
                    "Default Domain for Switch Mirror", contenttype);
            domdata.setDynamic(true);
            domdata.setCompliant(true);
            defaultdomaindata = domdata;
        }
        return defaultdomaindata;
    }
}
