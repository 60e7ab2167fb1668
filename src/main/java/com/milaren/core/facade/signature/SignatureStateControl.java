/*
 * Holds the value of one role or variable as a fixed string, together with NONE and sub-component
 * flags, for use by SignatureComponent. It can be built from a saved var, from a live control, or
 * from a bare string that is always marked NONE.
 */
package com.milaren.core.facade.signature;

import com.milaren.core.api.StateValue;
import com.milaren.core.facade.FacadeStateControl;
import com.milaren.core.saveload.SLComponentVar;
import com.milaren.core.saveload.SLVar;
import com.milaren.core.state.value.StateValueFactory;

import java.util.List;

public class SignatureStateControl implements FacadeStateControl {

    private final String controlValue;
    private final boolean isNone;
    private final boolean isSubComponent;

    public SignatureStateControl(SLVar slVar) {
        isNone = slVar.isNONE();
        // Only component vars can be sub-components; plain state vars are never flagged.
        if (slVar instanceof SLComponentVar) {
            isSubComponent = ((SLComponentVar) slVar).isSubComponent();
        } else {
            isSubComponent = false;
        }
        if (slVar instanceof SLComponentVar && !slVar.isNONE()) {
            // strip the trailing reference number from the value
            int ref = ((SLComponentVar) slVar).getReference();
            String str = ((SLComponentVar) slVar).getValue();
            // The number of characters cut equals the number of decimal digits in the reference.
            // For example, reference 12 removes two characters, so "wheel12" becomes "wheel".
            controlValue = str.substring(0, str.length() - String.valueOf(ref).length());
        } else {
            controlValue = slVar.getValue();
        }

    }

    /**
     * Always marked NONE, so a control made this way, such as the "me" entry, is never counted as
     * a child.
     */
    public SignatureStateControl(String controlValue) {
        this.controlValue = controlValue;
        this.isNone = true;
        this.isSubComponent = false;
    }

    public SignatureStateControl(FacadeStateControl variable) {
        this.controlValue = variable.getValue().getID();
        this.isNone = variable.isNone();
        this.isSubComponent = variable.isSubComponent();
    }

    @Override
    public StateValue getValue() {
        // A new string StateValue is made on each call.
        return StateValueFactory.string(controlValue);
    }

    @Override
    public List<StateValue> getLegalValues() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isNone() {
        return isNone;
    }

    @Override
    public boolean isSubComponent() {
        return isSubComponent;
    }
}
