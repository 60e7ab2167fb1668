/*
 * Builds variables and controls for StateData entries marked custom, choosing the class by
 * comparing the custom type name without regard to case. Subclasses override the two create
 * methods to add names of their own and hand every other name back to these. An unrecognized name,
 * or a group-based kind requested before a GroupHandler is set, yields null, which the calling
 * factory leaves out.
 */
package com.milaren.core.state.factory;

import com.milaren.core.GroupHandler;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.BaseControl;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVectorRules;
import com.milaren.core.state.TypicalIdVar;
import com.milaren.core.state.custom.CountGroupVar;
import com.milaren.core.state.custom.CustomFormatControl;
import com.milaren.core.state.custom.ModifyValueControl;
import com.milaren.core.state.custom.PickComponentControl;
import com.milaren.core.state.custom.SwitchMirrorControl;
import com.milaren.core.state.custom.TOAGroupVar;
import com.milaren.core.state.util.VisualHandleFetcher;
import com.milaren.util.debug.DebugController;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.state.VisualFieldVar;
import com.milaren.visual.state.VisualNodeVar;
import com.milaren.visual.state.VisualTextVar;
import com.milaren.visual.state.VisualTextureVar;
import com.milaren.visual.state.effect.VisualEffect;
import com.milaren.visual.state.effect.VisualFieldEffect;
import com.milaren.visual.state.effect.VisualNodeEffect;
import com.milaren.visual.state.effect.VisualTextEffect;
import com.milaren.visual.state.effect.VisualTextureEffect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CustomStateVariableFactory {

	private static final Logger logger = LoggerFactory.getLogger(CustomStateVariableFactory.class);

	/**
	 * The state vector that every created variable and control is built for. It is private, so
	 * subclasses that need it keep their own copy.
	 */
	private final StateVectorRules state;
	/**
	 * Null until setGroupHandler is called, which CommonStateVariableFactory does whenever it has
	 * both a handler and this factory.
	 */
	protected GroupHandler grouphandler = null;
	
	public CustomStateVariableFactory(final StateVectorRules state){
		this.state = state;
	}
	
	public void setGroupHandler(final GroupHandler grouphandler){
		this.grouphandler = grouphandler;
	}

	private boolean hasGroupHandler() {
		if (grouphandler==null) {
			logger.error("no grouphandler");
		}
		return grouphandler!=null;
	}
	
	
	/**
	 * Names are tested in order and the first match wins. varTypeCustom must be non-null, since
	 * the first comparison calls a method on it.
	 */
	public StateVar createCustomVariable(final StateData se){
		StateVar sv = null;

		// The four visual* names are deprecated forms. Each fetches handles from the StateData and
		// wraps them in the matching fixed effect class.
		if(se.varTypeCustom.equalsIgnoreCase("visualtext")){
			logger.warn(DebugController.DEPRECATED, "Please use visual var with text effect instead");
			final VisualHandle[] visualHandles = new VisualHandleFetcher(se)
				.fetch(state.getHolder().getVisual());
			final VisualEffect effect = new VisualTextEffect(visualHandles);
			sv = new VisualTextVar(state, se, effect);
		}else if(se.varTypeCustom.equalsIgnoreCase("visualfield")){
			logger.warn(DebugController.DEPRECATED, "Please use visual var with field effect instead");
			final VisualHandle[] visualHandles = new VisualHandleFetcher(se)
				.fetch(state.getHolder().getVisual());
			final VisualEffect effect = new VisualFieldEffect(visualHandles);
			sv = new VisualFieldVar(state, se, effect);
		}else if(se.varTypeCustom.equalsIgnoreCase("visualtexture")){
			logger.warn(DebugController.DEPRECATED, "Please use visual var with texture effect instead");
			final VisualHandle[] visualHandles = new VisualHandleFetcher(se)
				.fetch(state.getHolder().getVisual());
			final VisualTextureEffect effect = new VisualTextureEffect(visualHandles);
			sv = new VisualTextureVar(state, se, effect);
		}else if(se.varTypeCustom.equalsIgnoreCase("visualfile")){
			logger.warn(DebugController.DEPRECATED, "Please use visual var with node effect instead");
			final VisualHandle[] visualHandles = new VisualHandleFetcher(se)
				.fetch(state.getHolder().getVisual());
			final VisualNodeEffect effect = new VisualNodeEffect(visualHandles);
			sv = new VisualNodeVar(state, se, effect);
		}else if(se.varTypeCustom.equalsIgnoreCase("toavariable")){
			logger.debug(DebugController.NOTE, "createCustomVariable.toaGroup : {}", se);
			// Without a group handler, toavariable and counter leave sv null after hasGroupHandler
			// logs an error.
			if (hasGroupHandler()) {
				sv = new TOAGroupVar(state, se, grouphandler);
			}
		}else if(se.varTypeCustom.equalsIgnoreCase("counter")){
			logger.debug(DebugController.NOTE, "createCustomVariable.Counter : {}", se);
			if (hasGroupHandler()) {
				sv = new CountGroupVar(state, se, grouphandler);
			}
		}else if(se.varTypeCustom.equalsIgnoreCase("typicalid")){
			logger.debug(DebugController.NOTE, "createCustomVariable.TypicalId : {}", se);
			sv = new TypicalIdVar(state, se);
		}else{
			// sv stays null, so this entry adds no variable.
			logger.error("not recognized : {}/{}", se.getID(), se.varTypeCustom);
		}
	
		return sv;
	}

	/**
	 * Returns null for any unknown controlTypeCustom without logging here. controlTypeCustom must
	 * be non-null for the first comparison.
	 */
	public BaseControl createCustomControl(final StateData se){
		BaseControl sc = null;
		
		if(se.controlTypeCustom.equalsIgnoreCase("format")){
			sc = new CustomFormatControl(state, se);
		}
		else if(se.controlTypeCustom.equalsIgnoreCase("switchmirror")){
			sc = new SwitchMirrorControl(state, se);
		}
		else if(se.controlTypeCustom.equalsIgnoreCase("pickcomponent")){
			sc = new PickComponentControl(state,se);
		}
		else if(se.controlTypeCustom.equalsIgnoreCase("modifyvalue")){
			sc = new ModifyValueControl(state,se);
		}
		return sc;
	}
}
