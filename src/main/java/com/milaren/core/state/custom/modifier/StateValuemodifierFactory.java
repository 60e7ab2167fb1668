/*
 * Builds and initialises value modifiers for one ModifyValueControl, picking the concrete class
 * from a ModifierType and the controllee's value type. If the control's supplementary data names a
 * controlling variable, it looks that state control up and registers a listener on it. It also
 * hands the modifier the table that maps controlling values to behaviours. Later changes of that
 * variable are pushed into the modifier and then reported to the control. The listener reads the
 * controlling variable through the factory's field, not through a captured copy.
 */
package com.milaren.core.state.custom.modifier;

import com.milaren.core.api.Dataset;
import com.milaren.core.api.StateControl;
import com.milaren.core.proto.ModelData;
import com.milaren.core.proto.Table;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateListener;
import com.milaren.core.state.StateListenerAdapter;
import com.milaren.core.state.custom.ModifyValueControl;
import com.milaren.util.Selectable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateValuemodifierFactory{
	private static final Logger logger = LoggerFactory.getLogger(StateValuemodifierFactory.class);

	/**
	 * Name of the table, read as a key-value map, that maps controlling values to modifier
	 * behaviours.
	 */
	private static final String TABLE_CONTROLLING_VAR = "tableControlling_value";
	public static final String CONSTANT_VAR_CONTROLLING = "controlling_variable";
	private static final String CONSTANT_DEFAULT = "default";
	
	private final ModifyValueControl control;
	/**
	 * Set by initDynamicSetup when the data set names a controlling variable, and set back to null
	 * when the mapping table is missing. getInstance and the listener read it later.
	 */
	private StateControl controllingVariable=null;


	public StateValuemodifierFactory(ModifyValueControl modvalcontrol){
		this.control = modvalcontrol;
	}

	/**
	 * Returns null when the type is unsupported, when a multiplier or unit modifier is requested
	 * for a non-number controllee, when no dictionary exists, or when init fails.
	 */
	public StateValueModifier getInstance(ModifierType type){

		StateValueModifier modifier=null;
		StateConstants.ValueType controlleeValueType = control.getControllee().getValueType();

		switch(type){
			case MODIFIERTYPE_DICTIONARY:

				Table dictionary = control.getData().getDictionary();
				if(dictionary == null){
					logger.error("required 'dictionary' not found : {}", this);
					break;
				}
				ModelData model = control.getHolder().getDatamgr().getModel();
				modifier = new DictionaryModifier(controlleeValueType, control.getValueType(), dictionary, model);
				
				break;

			case MODIFIERTYPE_MULTIPLIER:
				// MultiplierModifier reads values as doubles, so non-number controllees are
				// refused before construction.
				if(!controlleeValueType.isNumber()){
					logger.error("attempted to add a multiplier on a non-number type : {}", this);
					return null;
				}
				modifier = new MultiplierModifier(control.getData().getSupData(), controlleeValueType);
				break;
				
			case MODIFIERTYPE_UNIT_STRING:
			case MODIFIERTYPE_DYNAMIC_UNIT:
				if(!controlleeValueType.isNumber()){
					logger.error("attempted to add a multiplier on a non-number type : {}", this);
					return null;
				}
				modifier = new UnitModifier(control.getData().getSupData(), controlleeValueType);
				break;
				

			default:
				logger.error("modifier presently unsupported : {}", type);
		}

		if(modifier == null){
			logger.error("not able to create type '{}' on : {}", type, this);
			return null;
		}
		
		// Runs before init. Its boolean result is not checked, so a missing controlling variable
		// or table only disables dynamic behaviour and does not stop creation.
		initDynamicSetup(modifier, control.getData().getSupData());


		if(!modifier.init()){
			logger.error("unabled to initialize modifier : {}", modifier);
			return null;
		}

		//important: trigger an initial selection. (also important: the controllingVariable may have changed already)
		if(modifier.hasDynamic){
			// The variable's current value ID picks the starting behaviour; the listener handles
			// every later change.
			String startbehaviour = controllingVariable.getValue().getID();
			modifier.controlVarChanged(startbehaviour);
		}

		return modifier;

	}



	/**
	 * may have a controlling variable to reread the units from some control.
	 */
	private boolean initDynamicSetup(StateValueModifier modifier, Dataset dataset){
		// A null modifier, or a data set without a controlling variable, counts as success with no
		// dynamic behaviour.
		if(modifier == null) return true;
		
		if(!dataset.existConstant(CONSTANT_VAR_CONTROLLING)) return true;

		String ctrlVar =  dataset.getConstantValue(CONSTANT_VAR_CONTROLLING);
		controllingVariable = control.getStateVector().getControl(ctrlVar);

		if(controllingVariable == null){
			logger.error("controlling variable not found {}. Disabling dynamic behaviour : {}", ctrlVar, this);
			return false;
		}

		if(!dataset.existTable(TABLE_CONTROLLING_VAR)){
			logger.error("Table '{}' is required for dynamic table setup : {}", TABLE_CONTROLLING_VAR, this);
			// Cleared so the factory keeps no controlling variable that has neither a listener nor
			// a mapping.
			controllingVariable = null;
			return false;
		}

		Map<String, String> controlValues = dataset.getTableAsMap(TABLE_CONTROLLING_VAR);
		
		String defaultBehaviour = null;
		if(dataset.existConstant(CONSTANT_DEFAULT)){
			defaultBehaviour = dataset.getConstantValue(CONSTANT_DEFAULT);
		}
		
		// Copied into a final local because the anonymous listener can only capture effectively
		// final variables, and defaultBehaviour is reassigned above.
		final String defaultBehaviourFinal = defaultBehaviour;
		StateListener listener = new StateListenerAdapter("StateListener for "+this){
			@Override
			public boolean stateValueChanged(Selectable source){
				String newvalue = StateValuemodifierFactory.this.controllingVariable.getValue().getID();
				String newbehaviour = newvalue;
				// A null ID falls back to the default constant, which is itself null when the data
				// set defines no default.
				if(newbehaviour == null) newbehaviour = defaultBehaviourFinal;
				boolean flag = modifier.controlVarChanged(newbehaviour);
				// The owning control is notified after every change, whatever controlVarChanged
				// returned.
				StateValuemodifierFactory.this.control.modifierChanged();
				return flag;
			}
		};
		controllingVariable.addStateListener(listener);

		// Gives the modifier the mapping and default; the first selection is made later in
		// getInstance, after init.
		modifier.initDynamic(controlValues, defaultBehaviour);

		return true;


	}
}
