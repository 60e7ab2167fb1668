/*
 * Turns numbers into unit-formatted strings and parses such strings back, using a current Unit
 * that is either fixed by the 'unittable' table or switched at runtime by a controlling variable.
 * The factory calls initDynamic when the modifier is dynamic, then init, then controlVarChanged
 * with the control's starting value. initDynamic builds the map from control values to units, init
 * settles the default unit and makes it current, and each later control change swaps the current
 * unit.
 */
package com.milaren.core.state.custom.modifier;

import com.milaren.core.api.Dataset;
import com.milaren.core.api.StateValue;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.value.StateValueFactory;
import com.milaren.core.state.value.StateValueUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnitModifier extends StateValueModifier{
	private static final Logger logger = LoggerFactory.getLogger(UnitModifier.class);
	private static final String TABLE_UNIT = "unittable";
	

	//none of these may be empty after init.
	private Unit defaultunit = null;
	private Unit currentunit = null;
	/**
	 * Filled only by initDynamic and keyed by control value; it stays null for a static modifier,
	 * and getUnit and controlVarChanged rely on it.
	 */
	private Map<String, Unit> units = null;

	public UnitModifier(Dataset dataset, StateConstants.ValueType controlleeValueType){
		super(dataset, controlleeValueType, StateConstants.ValueType.VAL_STRING);
	}

	@Override
	public boolean init(){
		Dataset dataset = this.getData();
		if(dataset == null){
			logger.error("no extradata defined in {}", this);
			return false;
		}

		if(dataset.existTable(TABLE_UNIT)){
			Map<String, String> unittable = getData().getTableAsMap(TABLE_UNIT);
			// When both a static table and a dynamic default exist, this replaces the default
			// chosen in initDynamic, because the factory runs initDynamic first.
			defaultunit = Unit.createUnitFromTable(unittable);
		}

		if(defaultunit == null && !this.hasDynamic){
			logger.error("Neither static 'unittable'-table, nor dynamic 'controlling_variable' provided. Unabled to initialize : "+this);
			// An identity unit is still installed so that translate has a unit to use, even though
			// init reports failure.
			defaultunit = Unit.createUnitFromTable(Collections.<String, String>emptyMap());
			setUnit(defaultunit);
			return false;
		}
		else if(defaultunit == null){
			logger.error("no starting unit! Some default must be available. Creating dummy");
			defaultunit = Unit.createUnitFromTable(Collections.<String, String>emptyMap());
		}

		setUnit(defaultunit);

		return true;
	}
	
	@Override
	public void initDynamic(Map<String, String> controlValues, String defaultBehaviour){
		super.initDynamic(controlValues, defaultBehaviour);
		this.initUnitTable(controlValues);
		if(defaultBehaviour != null){
			Unit unit = this.getUnit(defaultBehaviour);
			if(unit == null){
				logger.error("Specified default unit not found : {}", defaultBehaviour);
			}else{
				defaultunit = unit;
			}
		}
	}
	private void initUnitTable(Map<String, String> controlValues){
		units = new HashMap<String, Unit>();
		for(Map.Entry<String, String> entry : controlValues.entrySet()){
			String unitid = entry.getKey();
			String unittableid = entry.getValue();
			// A control value whose table is missing is skipped, so selecting it later falls back
			// to the default unit.
			if(!this.getData().existTable(unittableid)){
				logger.error("table '{}' not found in : {}", unittableid, this);
				continue;
			}
			Unit unit = Unit.createUnitFromTable(getData().getTableAsMap(unittableid));
			units.put(unitid, unit);
		}
	}

	@Override
	public boolean controlVarChanged(String newbehaviour){
		//precondition : dynamic init has been executed.
		String unitid = newbehaviour;
		Unit unit = getUnit(unitid);

		if (unit == null){
			logger.error("no unit corresponding to the value : {}", unitid);
			if(defaultunit == null){
				return false;
			}else{
				// An unknown control value reverts to the default unit rather than leaving the
				// previous unit active.
				unit = defaultunit;
			}
		}
		setUnit(unit);
		
		return true;
	}

	private Unit getUnit(String unitid){
		if(units.containsKey(unitid)) return units.get(unitid);
	
		logger.error("Unit '{}' not found in the unitstable. ", unitid);
		return null;
	}
	
	private void setUnit(Unit newunit){
		currentunit = newunit;
	}
	
	@Override
	public StateValue translate(StateValue in){
		
		// Intervals are returned with the same bounds, with no unit conversion or formatting.
		if(StateValueUtils.isInterval(in)){
			return translateInterval(in);
		}
		
		double invalue = StateValueUtils.getDouble(in);
		String unitvalue = currentunit.unitize(invalue);
		return StateValueFactory.string(unitvalue);
	}
	
	private StateValue translateInterval(StateValue in){
		double min = StateValueUtils.getMin(in);
		double max = StateValueUtils.getMax(in);

		return StateValueFactory.interval(min, max);
	}
	
	@Override
	public final boolean isReversible(){
		return true;
	}

	@Override
	public StateValue inputReverse(String out) throws Exception{
			// Parse errors from convert propagate as ParseException. The unit active at call time
			// is used, so reversing after a unit switch reads the text in the new unit.
			double invalue = currentunit.convert(out);
			StateValue in = null;
			if(this.getInType() == StateConstants.ValueType.VAL_FLOAT){
				in = StateValueFactory.real(invalue);
			}
			else if (this.getInType() == StateConstants.ValueType.VAL_INTEGER){
				in = StateValueFactory.integer((int) Math.round(invalue));
			}
			else{
				logger.error("Valuetype '{}' not supported ", this.getInType());
			}
			return in;
	}

}
