/*
 * Drives text fields from state values. processChange takes the value's ID, maps it through the
 * inherited dictionary when there is one, and writes the result into every ready field handle.
 * observeChange registers a listener on the first handle's field. Effects whose data marks them as
 * constraints return from processChange without touching any handle. The one-argument constructor
 * leaves data null, so isConstraint and processChange need the two-argument constructor.
 */
package com.milaren.visual.state.effect;

import com.milaren.core.api.StateValue;
import com.milaren.core.proto.VisualEffectData;
import com.milaren.visual.VisualChangeListener;
import com.milaren.visual.VisualHandle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisualFieldEffect extends VisualEffect {
    private static final Logger logger = LoggerFactory.getLogger(VisualFieldEffect.class
            .getName());
    private VisualEffectData data;

    @Deprecated
    public VisualFieldEffect(VisualHandle[] handles) {
        super(handles);
    }
    public VisualFieldEffect(VisualHandle[] handles, VisualEffectData data) {
        super(handles);
        this.data = data;
        // A constraint with more than one handle is only logged; the effect is still built and
        // keeps all its handles.
        boolean isConstraint = data.isConstraint();
        if (isConstraint) {
            if (handles.length > 1) {
                logger.error("<init>.visualconstraint - PROTOTYPE - Can only be constrained by one visualhandle " + this);
                return;
            }
        }
    }

    @Override
    public boolean isConstraint() {
        return data.isConstraint();
    }

    @Override
    public void observeChange(VisualChangeListener listener) {
        if (getHandles().length == 0) {
            logger.error("No handles assigned this field : " + this + ". Not observing");
            return;
        }
        // Only the first handle is observed; the others are written to but never listened on.
        VisualHandle handle = getHandles()[0];
        if (!handle.isReady()) {
            logger.error("TESTERROR - handle was not ready for listening");
            return;
        }
        if (!handle.isField()) {
            logger.error("handle was not a field, so can not be listened on : " + handle);
            return;
        }
        handle.getField().listenForChange(listener);
    }

    @Override
    public boolean processChange(StateValue value) {
        // Every path returns true, including the ones that skip the update.
        if(isConstraint()){
            return true;
        }
        if (getHandles().length == 0) {
            return true;
        }
        String stringValue = value.getID();
        if (stringValue == null) {
            return true;
        }
        // The lookup is by ID: if the dictionary maps the ID to "Alpha", "Alpha" is written; an ID
        // not in the dictionary is written unchanged. A dictionary value that is not a String
        // throws ClassCastException.
        if (hasDictionary()) {
            String newValue = (String) getDictionary().get(stringValue);
            stringValue = newValue == null ? stringValue : newValue;
        }
        updateHandles(stringValue);
        return true;
    }
    private void updateHandles(String value) {
        for (VisualHandle handle : getHandles()) {
            // Handles that are not ready or not fields are skipped silently, unlike observeChange,
            // which logs them.
            if (!handle.isReady() || !handle.isField()) {
                continue;
            }
            handle.getField().setValue(value);
        }
    }
}
