/*
 * Maps state values through a dictionary built by StateDomain.createStateDictionary from a model
 * table: forward with lookup, backward with lookdown, and whole lists with the dictionary's
 * filter. Without a table the modifier passes every value and list through unchanged, so it still
 * works but has no effect.
 */
package com.milaren.core.state.custom.modifier;

import com.milaren.core.api.StateValue;
import com.milaren.core.proto.ModelData;
import com.milaren.core.proto.Table;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.domain.StateDomain;
import com.milaren.util.Dictionary;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DictionaryModifier extends StateValueModifier{
	
	private static final Logger logger = LoggerFactory.getLogger(DictionaryModifier.class);
	private boolean hasDictionary = false;
	private Dictionary dict = null;

	public DictionaryModifier(StateConstants.ValueType controlleeValueType, StateConstants.ValueType valueType, Table table, ModelData model){
		super(null, controlleeValueType, valueType);
		if(table != null){
			hasDictionary = true;
		}
		else{
			logger.error("no table specified. Meaningless modifier : {}", this);
		}
		
		// The dictionary is built only when a table was given; otherwise dict stays null and every
		// translate method returns its input before touching it.
		if(hasDictionary){
			this.dict = StateDomain.createStateDictionary(model, table, controlleeValueType, valueType);
		}
	}

	@Override
	public boolean init(){
		return true;
	}

	@Override
	public StateValue translate(StateValue in){
		if(!hasDictionary) return in;
		StateValue out = (StateValue) dict.lookup(in);
		// A miss is logged, but null is still returned, so callers must handle a null result.
		if(out == null){
			logger.error("cachedvalue '{}' not found in the dictionary : {}", in, dict);
		}
		return out;
	}

	@Override
	public void translate(List<StateValue> in){
		if(!hasDictionary){
			this.setTranslation(in);
			return;
		}
		List<StateValue> result = dict.filter(in);
		this.setTranslation(result);
	}
	@Override
	public final boolean isReversible(){
		return true;
	}

	@Override
	public StateValue translateReverse(StateValue out){
		if(!hasDictionary) return out;
		StateValue in = (StateValue) dict.lookdown(out);
		if(in == null){
			logger.error("out-cachedvalue '{}' not found in the dictionary : {}", out, dict);
		}
		return in;
	}


}
