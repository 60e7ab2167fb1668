/*
 * Base type for modifiers that turn controllee state values into display values and, where
 * supported, back again. Subclasses supply single-value translate and init. The list form stores
 * its result for getTranslated, and dynamic behaviour is switched on by initDynamic and then
 * driven through controlVarChanged.
 */
package com.milaren.core.state.custom.modifier;

import com.milaren.core.api.Dataset;
import com.milaren.core.api.StateValue;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.value.StateValueFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class StateValueModifier{
	private final StateConstants.ValueType intype;
	private final StateConstants.ValueType outtype;
	private final Dataset dataset;
	/**
	 * Set only by initDynamic; the factory reads it after init to decide whether to trigger an
	 * initial controlVarChanged.
	 */
	public boolean hasDynamic = false;
	/**
	 * Holds the last list passed to setTranslation, and stays null until a list translation has
	 * run.
	 */
	private List<StateValue> translation;

	public StateValueModifier(Dataset dataset, StateConstants.ValueType inType, StateConstants.ValueType outType){
		this.dataset = dataset;
		this.intype = inType;
		this.outtype = outType;
	}

	protected final StateConstants.ValueType getInType(){
		return intype;
	}

	protected final StateConstants.ValueType getOutType(){
		return outtype;
	}

	protected final Dataset getData(){
		return dataset;
	}

	public void initDynamic(Map<String, String> controlValues, String defaultbehaviour){
		hasDynamic = true;
	}

	public boolean controlVarChanged(String newbehaviour){
		throw new UnsupportedOperationException("Dynamic setup is not supported by this class : "+this);
	}

	//called afterwards, once all data is set in.
	public abstract boolean init();

	public boolean isReversible(){
		return false;
	}

	public abstract StateValue translate(StateValue in);

	public void translate(List<StateValue> in){
		List<StateValue> result = new ArrayList<StateValue>(in.size());
		for(StateValue each : in){
			StateValue out = this.translate(each);
			// A failed single translation becomes a not-available value named after the input, so
			// the result keeps one entry per input, in the same order.
			if(out == null) out= StateValueFactory.notAvailable(each.toString());
			result.add(out);
		}
		this.setTranslation(result);
	}

	void setTranslation(List<StateValue> newTranslation){
		translation = newTranslation;
	}

	public StateValue inputReverse(String out) throws Exception{
		throw new UnsupportedOperationException("reverse translation not supported by this class");
	}

	/**
	 * By default, reversal works on the output's ID string, so a subclass that overrides only
	 * inputReverse gets value reversal too; otherwise inputReverse throws.
	 */
	public StateValue translateReverse(StateValue out) throws Exception{
		String outvalue = out.getID();
		return inputReverse(outvalue);
	}

	public List<StateValue> getTranslated(){
		return translation;
	}
}
