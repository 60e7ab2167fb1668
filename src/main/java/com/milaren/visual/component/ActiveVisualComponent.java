/*
 * Builds visual effects from the component's VisualData when it is constructed, and keys each one
 * by a variable id: the refvar if present, else the effect's own id. activateEffect binds these
 * effects to a BaseComponent. It first detaches every current listener, then attaches an
 * EffectListener to each StateControl in that component's state vector whose id matches a key.
 * Each listener pushes the control's current value into its effect at once and again on every
 * change. removeEffect detaches all listeners and clears the owner; the effect map itself is fixed
 * after construction.
 */
package com.milaren.visual.component;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.StateControl;
import com.milaren.core.proto.VisualData;
import com.milaren.core.proto.VisualEffectData;
import com.milaren.core.state.StateListener;
import com.milaren.core.state.StateVector;
import com.milaren.core.state.util.VisualHandleFetcher;
import com.milaren.util.Pickable;
import com.milaren.util.Selectable;
import com.milaren.visual.VisualController;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.VisualNode;
import com.milaren.visual.state.effect.VisualEffect;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveVisualComponent extends VisualComponent{

	private static final Logger logger = LoggerFactory.getLogger(ActiveVisualComponent.class);

	/**
	* varIDs may differ from effect's id.
	*/
	private Map<String, VisualEffect> varidToEffect = new HashMap<String, VisualEffect>();
	/**
	 * Listeners currently attached, keyed by the StateControl ID; resetEffects unregisters and
	 * clears every one of them.
	 */
	private Map<String, EffectListener> listeners = new HashMap<String, EffectListener>();
	/**
	 * Component whose state drives the effects, or null when none is active; compared by identity
	 * in activateEffect.
	 */
	private BaseComponent currentOwnerComp = null;

	public ActiveVisualComponent(		VisualNode mainNode,
						VisualController vizctr,
						VisualData data,
						String ownername,
						Pickable picker){
		super(mainNode, vizctr, data, ownername, picker);
		// Runs after the superclass constructor has built the nodes, because createEffect resolves
		// its handles against this component.
		initEffects(data.getEffects());
	}

	private void initEffects(List<VisualEffectData> effects){
		for(VisualEffectData data : effects){
			VisualEffect effect = createEffect(data);
				// An effect that cannot be created is logged and skipped, so its variable simply
				// has no entry.
				if(effect == null){
				logger.error("initEffect - unable to create effect : {}", data);
				continue;
			}
			// If two effect entries share a var id, the later one replaces the earlier in the map.
			varidToEffect.put( getVarId(data), effect );
		}
	}

	private String getVarId(VisualEffectData data){
		// Example: an effect with id "glow" and refvar "speed" is keyed "speed"; with refvar null
		// it is keyed "glow".
		return (data.refvar != null ? data.refvar : data.getID());
	}

	/*
	* Activates the visual effect on the component and the registered eventsources.
	*/
	public void activateEffect( BaseComponent comp ){
		if(comp == null){
			logger.warn("the component is null");
			return;
		}

		// Activating the same component again is a no-op, so its listeners are not torn down and
		// rebuilt.
		if(comp == currentOwnerComp){
			logger.info("effect alredy active on component: {}", comp);
			return;
		}

		// Old listeners are detached before the new owner is stored, so the previous component's
		// controls stop driving the effects before new ones attach.
		resetEffects();
		currentOwnerComp = comp;
		StateVector state = comp.getStateVector();
		activateEffects(state);
	}

	public void removeEffect() {
		resetEffects();
		currentOwnerComp = null;
	}


	// state vector and visual effect controls are defined via varids.
	private void activateEffects(StateVector state){
		for (Map.Entry<String, VisualEffect> entry: varidToEffect.entrySet()){
			String varId = entry.getKey();
			VisualEffect effect = entry.getValue();
			// Variables missing from the state vector are only logged; their effects stay at
			// whatever value they last received.
			if(state.isAvailable(varId)){
				StateControl control = state.getControl(varId);
				attachEffect(control, effect);
			}else{
				logger.info("varId: {} not available.", varId);
			}
		}
	}


	private void resetEffects() {
		for(EffectListener listener: listeners.values()){
		    // Unregisters the listener from its control so later value changes no longer reach the
		    // effect.
		    listener.cleanup();
		}
		listeners.clear();
	}

	// Should be moved to a factory or a builder.
	private VisualEffect createEffect( VisualEffectData effectData ){
		// Handles named by the effect data are looked up on this component and passed to the
		// effect factory along with the type.
		VisualHandle[] handles = new VisualHandleFetcher(effectData).fetch(this);
		return VisualEffect.createEffect(effectData.getEffectType(), effectData, handles);
	}

	private boolean isCompatible( StateControl control, VisualEffect effect ){
		// all compatible for now.
		return true;
	}

	private void attachEffect( StateControl control, VisualEffect effect ){
		if(isCompatible(control, effect) == false ){
			return;
		}
		// Constructing the listener registers it on the control and immediately applies the
		// current value.
		EffectListener listener = new EffectListener(effect, control);
		listeners.put(control.getID(), listener);
	}


	private static class EffectListener implements StateListener{

		private final VisualEffect effect;
		private final StateControl control;

		EffectListener( VisualEffect effect, StateControl source ){
			this.effect = effect;
			this.control = source;
			setupListening();
			// Listening is set up before the start value is pushed, so the effect is registered by
			// the time it receives its first value.
			setStartValue();
		}

		private void setupListening(){
			control.addStateListener(this);
		}

		private void setStartValue(){
			// Reuses the change callback with the control itself as source, so the effect starts
			// from the control's current value.
			stateValueChanged(control);
		}

		public void cleanup(){
			control.removeStateListener(this);
		}

		public boolean stateValueChanged( Selectable source){
			// The source argument is ignored; the value is always read from this listener's own
			// control.
			effect.processChange( control.getValue() );
			return true;
		}

		public String getID(){
			return "EffectListener on "+control.getID();
		}

	}

}
