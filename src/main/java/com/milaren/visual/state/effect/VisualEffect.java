package com.milaren.visual.state.effect;

import com.milaren.core.proto.Table;
import com.milaren.core.proto.VisualEffectData;
import com.milaren.core.state.StateConstants;
import com.milaren.visual.VisualChangeListener;
import com.milaren.visual.VisualHandle;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VisualEffect extends StateVarEffect {

	private final static Logger	logger	= LoggerFactory.getLogger(VisualEffect.class.getName());

	public final static VisualEffect NULLEFFECT = new NullEffect();
	
	/**
	 * the handles of the nodes this effect acts on
	 */
	private final VisualHandle[]	handles;

	/**
	 * ready if all of the handles pass checkHandle
	 *  
	 */
	protected boolean ready = false;
	
	
	/**
	 * checkHandle is called from this constructor, so overrides run before subclass fields are set
	 * and must not depend on them.
	 */
	protected VisualEffect(VisualHandle[] handles) {
		this.handles = handles;
		
		// Null handles leave ready false and skip the checks.
		if (handles == null) {
			logger.error("no visual Handle : {}", this);
			return;
		}
		
		boolean ok_ = true;
		for (VisualHandle _handle : handles) {
			// Short-circuits: after the first failing handle, later handles are not checked.
			ok_ = ok_ && checkHandle(_handle);
		}
		ready = ok_;
	}


	protected final VisualHandle[] getHandles() {
		return this.handles;
	}

	/**
	 * checks whether the handle can be used by this effect
	 * 
	 * @param handle
	 * @return true if the handle is ready
	 */
	protected boolean checkHandle(VisualHandle handle) {
		return handle.isReady();
	}
	

	/**
	 * optional dictionary taken from the effect data
	 */
	private Map<String, String>	dictionary;


	public boolean hasDictionary() {
		return dictionary != null;
	}


	public Map<String, String> getDictionary() {
		return dictionary;
	}


	public void setDictionary(Map<String, String> dictionary) {
		this.dictionary = dictionary;
	}


	/**
	 * create the appropriate visual effect
	 * 
	 * @param effectType
	 * @param visualEffectData
	 * @param handles
	 * @return the effect, or null for an unknown effect type
	 */
	public static final VisualEffect createEffect(VisualEffectData.EffectType effectType, VisualEffectData visualEffectData, VisualHandle[] handles) {

		// Stays null for an unknown type, and that null is returned.
		VisualEffect effect=null;

		// A null effectType throws NullPointerException here.
		switch (effectType) {
		case FEATURE:
			effect = new AppearanceEffect(handles);
			break;
		case FIELD:
			effect = new VisualFieldEffect(handles, visualEffectData);
			break;
		case TEXT:
			effect = new VisualTextEffect(handles);
			break;
		case TEXTURE:
			effect = new VisualTextureEffect(handles);
			break;
		case SCALE:
			effect = new ScaleEffect(handles, visualEffectData.vector);
			break;
		case NODE:
			effect = new VisualNodeEffect(handles);
			break;
		case SWITCH:
			// Boolean only when the data's value type is boolean; any other type gives an integer
			// switch.
			effect = new SwitchEffect(handles, visualEffectData.valueType == StateConstants.ValueType.VAL_BOOLEAN);
			break;
		case TRANSLATION:
			effect = new TranslationEffect(handles, visualEffectData.vector);
			break;
		case ROTATION:
			return new RotationEffect(handles, visualEffectData.vector, visualEffectData.scale);
		default:
			logger.error("createVisualEffect - unknown effect encountered : "+effectType+"/"+visualEffectData);
			break;
		}

		Table table = visualEffectData.getDictionary();
		// The dictionary is attached only when the data has a table and an effect was created.
		if (table != null && effect != null) {
			effect.setDictionary(table.getTable());
		}
		return effect;
	} // end of createVisualEffect


	/**
	 * Subclasses returning true must also override observeChange, since VisualVar then registers
	 * its listener there.
	 */
	public boolean isConstraint() {
		return false;
	}
	
	
	/**
	 * used for visual constraints.
	 * 
	 * @param listener
	 */
	public void observeChange(VisualChangeListener listener) {
		// The listener is not kept, so this default never reports a change.
		logger.error("observeChange has only been implemented for visualFieldEffect : "+this);
	}

	
}
