/*
 * Turns StateData entries into state variables and controls by switching on their declared type,
 * covering the kinds shared by all four concrete factories. Custom kinds go to an optional
 * CustomStateVariableFactory, and resource pools need a GroupHandler. Both are set after
 * construction, and whichever setter runs second passes the group handler on to the custom
 * factory, so they can be called in either order. Visual effects are built from VisualEffectData:
 * handles are fetched from the holder's visual, then VisualEffect builds the effect for the listed
 * effect type.
 */
package com.milaren.core.state.factory;

import com.milaren.core.GroupHandler;
import com.milaren.core.proto.DomainData;
import com.milaren.core.proto.ResourcePoolData;
import com.milaren.core.proto.StateData;
import com.milaren.core.proto.VisualEffectData;
import com.milaren.core.state.BaseControl;
import com.milaren.core.state.ConstantControl;
import com.milaren.core.state.FormatControl;
import com.milaren.core.state.LegalFilterControl;
import com.milaren.core.state.ResourceGroupVar;
import com.milaren.core.state.ShiftControl;
import com.milaren.core.state.SimpleVar;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVectorRules;
import com.milaren.core.state.TypicalInsertControl;
import com.milaren.core.state.util.VisualHandleFetcher;
import com.milaren.util.debug.DebugController;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.state.AppearanceVar;
import com.milaren.visual.state.ScaleVar;
import com.milaren.visual.state.StandardVisualVar;
import com.milaren.visual.state.SwitchVar;
import com.milaren.visual.state.effect.AppearanceEffect;
import com.milaren.visual.state.effect.ScaleEffect;
import com.milaren.visual.state.effect.SwitchEffect;
import com.milaren.visual.state.effect.VisualEffect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommonStateVariableFactory extends StateVariableFactory {

	private static final Logger logger = LoggerFactory.getLogger(CommonStateVariableFactory.class);

	//used for delegation
	private CustomStateVariableFactory customfac = null;
	/**
	 * Stays null until setGroupHandler runs. RESOURCEPOOL variables cannot be built while it is
	 * null.
	 */
	private GroupHandler grouphandler = null;

	protected CommonStateVariableFactory(final StateVectorRules state){
		super(state);
	}

	@Override
	public StateVar createVariable(final StateData se) {
		// A null result means no variable. The loop in StateVariableFactory skips nulls, so a
		// failed CUSTOM or RESOURCEPOOL entry is simply left out of the state vector.
		switch(se.varType){
		case CUSTOM:
			if(customfac != null){
				return customfac.createCustomVariable(se);
			}else{
				logger.error("type 'custom', but no custom factory: " + se.getID() + "/" + se.varTypeCustom);
				return null;
			}
		case CUSTOMDATA:
			// A CUSTOMDATA entry with no domain gets the default compliant domain before its
			// SimpleVar is built. The passed StateData object itself is changed.
			if(se.getDomain() == null){
				se.setDomain(DomainData.DEFAULT_COMPLIANT_DOMAINDATA);
			}
			return new SimpleVar(state, se);
		case SIMPLE:
			return new SimpleVar(state, se);

		case RESOURCE:
			return new SimpleVar(state, se);
		case CONTINUOUS:
			return new SimpleVar(state, se);

		case VISUALVAR:
			final VisualEffect effect;
			// A null list and an empty list both fall back to NULLEFFECT, so the variable is still
			// created after the error is logged.
			if(se.getVisualEffects() == null || se.getVisualEffects().isEmpty()) {
				logger.error(DebugController.MODEL, "A visualvar must have a visualeffect: {} on {}", se.getID(), state.getID());
				effect = VisualEffect.NULLEFFECT;
			} else {
				// only the first effect is used here
				effect = createVisualEffect(se.getVisualEffects().get(0));
			}

			return new StandardVisualVar(state, se, effect);

		case COLOR:
			logger.warn(DebugController.DEPRECATED, "Variable type {} is deprecated. Please use visual var with feature effect instead on {}", se.varType, state.getHolder());
			// The deprecated COLOR, SWITCH and SCALE kinds fetch handles from the StateData itself
			// rather than from a VisualEffectData entry, and wrap them in a fixed effect class.
			final VisualHandle[] visualHandles = new VisualHandleFetcher(se)
				.fetch(state.getHolder().getVisual());
			final VisualEffect effect2 = new AppearanceEffect(visualHandles);
			return new AppearanceVar(state, se, effect2);
		case SWITCH:
			logger.warn(DebugController.DEPRECATED, "Variable type {} is deprecated. Please use visual var with switch effect instead on {}", se.varType, state.getHolder());
			final VisualHandle[] visualHandles2 = new VisualHandleFetcher(se)
				.fetch(state.getHolder().getVisual());
			// The switch effect is told whether the variable holds booleans, taken from the
			// entry's value type.
			final VisualEffect swEffect = new SwitchEffect(visualHandles2, se.valueType == StateConstants.ValueType.VAL_BOOLEAN);
			return new SwitchVar(state, se, swEffect);

		case SCALE:
			logger.warn(DebugController.DEPRECATED, "Variable type {} is deprecated. Please use visual var with scale effect instead on {}", se.varType, state.getHolder());
			final VisualHandle[] visualHandles3 = new VisualHandleFetcher(se)
				.fetch(state.getHolder().getVisual());
			// The scale effect is given the entry's vector along with the handles.
			final VisualEffect scaleEffect = new ScaleEffect(visualHandles3, se.vector);
			return new ScaleVar(state, se, scaleEffect);

		case RESOURCEPOOL:
			// we have to check the grouphandler not be null here
			return hasGroupHandler()?new ResourceGroupVar(state, (ResourcePoolData)se, grouphandler):null;

		}
		// Reached for any varType that no case above returns for. For example, a LINEPOSITION
		// entry given to the group factory, which has no case for it, is kept as a plain SimpleVar
		// instead of being dropped.
		logger.error("unknown type : {}", se.varType) ;
		logger.trace(DebugController.MARK, "creating a SimpleVar instead");
		return new SimpleVar(state, se);
	}

	/**
	 * Adds one effect per VisualEffectData entry, in list order, to an already created variable. A
	 * null list adds nothing.
	 */
	@Override
	protected void addVisualEffects(final StateVar sv) {
		final StateData se = sv.getData();
		if(se.getVisualEffects() == null) {
			return;
		}

		for(VisualEffectData effectData : se.getVisualEffects()) {
			final VisualEffect effect = this.createVisualEffect(effectData);
			sv.addVisualEffect(effect);
		}
	}

	/**
	 * The effect type stored in the data picks which VisualEffect subclass createEffect returns;
	 * the handles come from the holder's visual at call time.
	 */
	private VisualEffect createVisualEffect(final VisualEffectData effectData) {
		final VisualHandle[] handles = new VisualHandleFetcher(effectData)
			.fetch(state.getHolder().getVisual());
		final VisualEffect effect = VisualEffect.createEffect(
			effectData.getEffectType(),
			effectData,
			handles
			);

		return effect;
	}

	@Override
	public BaseControl createControl(final StateData se){
		// Unlike createVariable, an unknown control type has no fallback: it logs a warning and
		// returns null, so no control is added for that entry.
		switch(se.controlType){
		case CONSTANT:
			return new ConstantControl(state, se);
		case FORMAT:
			return new FormatControl(state, se);

		case LEGALFILTER:
			return new LegalFilterControl(state, se);

		case SHIFTER:
			return new ShiftControl(state,se);
		case TYPICALINSERT:
			return new TypicalInsertControl(state,se);
		case CUSTOM:
			if(customfac != null){
				return customfac.createCustomControl(se);
			}else{
				logger.error("type 'custom', but no custom factory: " + se.getID());
				return null;
			}
		}
		logger.warn("unimplemented type of control : {}/{}", se.getID(), se.controlType) ;
		return null;
	}

	/**
	 * Sets the handler of Custom Instances.
	 * @param custom the handler.
	 */
	@Override
	public final void setCustomHandler(final CustomStateVariableFactory custom){
		// If a group handler was set earlier, it is handed on here, so setting it first is not
		// lost.
		customfac = custom;
		if (grouphandler != null)
			customfac.setGroupHandler(grouphandler);
	}			

	@Override
	public final void setGroupHandler(final GroupHandler grouphandler) {
		// Also updates a custom factory that is already set. If none is set yet, setCustomHandler
		// forwards the handler later.
		this.grouphandler = grouphandler;
		if (customfac != null)
			customfac.setGroupHandler(grouphandler);
	}

	/**
	 * Logs when the handler is missing, so a RESOURCEPOOL entry that comes back null leaves an
	 * error in the log.
	 */
	private boolean hasGroupHandler() {
		if (grouphandler==null) {
			logger.error("Cannot create a GroupVar without a grouphandler");
		}
		return grouphandler!=null;
	}
}
