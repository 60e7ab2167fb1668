package com.milaren.core.state.custom;

import com.milaren.core.api.Dataset;
import com.milaren.core.api.StateValue;
import com.milaren.core.constants.ControlType;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.SingleControl;
import com.milaren.core.state.StateListener;
import com.milaren.core.state.StateListenerAdapter;
import com.milaren.core.state.StateVector;
import com.milaren.core.state.custom.modifier.ModifierType;
import com.milaren.core.state.custom.modifier.StateValueModifier;
import com.milaren.core.state.custom.modifier.StateValuemodifierFactory;
import com.milaren.core.state.value.StateValueFactory;
import com.milaren.util.Selectable;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Presents the value of its controllee through a {@link StateValueModifier}
 * (dictionary, multiplier, unit, ...), and translates set values back when the
 * modifier is reversible. The modifier type is named by the extradata constant
 * 'modifier' ("modifyvalue").
 */
public class ModifyValueControl extends SingleControl {

	private static final Logger logger = LoggerFactory.getLogger(ModifyValueControl.class);

	/** extradata constant naming the modifier type, see {@link ModifierType} */
	private static final String CONSTANT_MODIFIER = "modifier";

	private StateValueModifier modifier = null;

	public ModifyValueControl(StateVector state, StateData se) {
		super(state, se);
	}

	@Override
	public ControlType getControlType() {
		return ControlType.CUSTOM;
	}

	@Override
	public void init() {
		super.init();
		if (getControllee() == null || !isActive()) return;

		// our listeners are told about changes of the controllee as well as of the modifier
		getControllee().addStateListener(new StateListenerAdapter("StateListener for " + this) {
			@Override
			public boolean stateValueChanged(Selectable source) {
				return notifyStateChange();
			}
		});

		ModifierType type = readModifierType();
		if (type != null) {
			modifier = new StateValuemodifierFactory(this).getInstance(type);
		}
		if (modifier == null) {
			logger.error("no modifier. Disabling control : {}", this);
			setActive(false);
		}
	}

	private ModifierType readModifierType() {
		if (!getData().hasSupData()) {
			logger.error("required extradata not found on : {}", this);
			return null;
		}
		Dataset dataset = getData().getSupData();
		if (!dataset.existConstant(CONSTANT_MODIFIER)) {
			logger.error("required constant '{}' not found on : {}", CONSTANT_MODIFIER, this);
			return null;
		}
		String name = dataset.getConstantValue(CONSTANT_MODIFIER);
		ModifierType type = ModifierType.fromString(name);
		if (type == null) {
			logger.error("unknown modifier '{}' on : {}", name, this);
		}
		return type;
	}

	/**
	 * Called when the modifier has switched its behaviour (its controlling
	 * variable changed), so the translated values have changed.
	 */
	public void modifierChanged() {
		notifyStateChange();
	}

	@Override
	public StateValue getValue() {
		StateValue in = super.getValue();
		if (modifier == null) return in;
		StateValue out = modifier.translate(in);
		if (out == null) out = StateValueFactory.notAvailable(in.toString());
		return out;
	}

	@Override
	public List<StateValue> getDomain() {
		List<StateValue> in = super.getDomain();
		if (modifier == null) return in;
		modifier.translate(in);
		return modifier.getTranslated();
	}

	@Override
	public List<StateValue> getLegalValues() {
		List<StateValue> in = super.getLegalValues();
		if (modifier == null || in == null) return in;
		modifier.translate(in);
		return modifier.getTranslated();
	}

	/**
	 * {@inheritDoc}
	 * The value is translated back before it is set on the controllee.
	 */
	@Override
	public boolean setValue(StateValue value) {
		if (modifier == null) return super.setValue(value);
		if (!isReversible(value)) return false;
		StateValue in;
		try {
			in = modifier.translateReverse(value);
		} catch (Exception e) {
			logger.error("could not translate back '" + value + "' on : " + this, e);
			return false;
		}
		if (in == null) return false;
		return super.setValue(in);
	}

	/**
	 * {@inheritDoc}
	 * A value of the translated domain is set as such; any other text is
	 * read back by the modifier (e.g. a number with a unit).
	 */
	@Override
	public boolean setValue(String value) {
		if (modifier == null) return super.setValue(value);
		for (StateValue each : getDomain()) {
			if (each.getID().equals(value)) return setValue(each);
		}
		if (!isReversible(value)) return false;
		StateValue in;
		try {
			in = modifier.inputReverse(value);
		} catch (Exception e) {
			logger.error("could not read back '" + value + "' on : " + this, e);
			return false;
		}
		if (in == null) return false;
		return super.setValue(in);
	}

	private boolean isReversible(Object value) {
		if (!modifier.isReversible()) {
			logger.error("the modifier cannot translate back. Not able to set '{}' on : {}", value, this);
			return false;
		}
		return true;
	}

	@Override
	public void addStateListener(StateListener listener) {
		super.addListener(listener);
	}

	@Override
	public void removeStateListener(StateListener listener) {
		super.removeListener(listener);
	}
}
