package com.milaren.core.state;

import com.milaren.core.GenericComponent;
import com.milaren.core.GroupHandler;
import com.milaren.core.api.Dataset;
import com.milaren.core.proto.StateData;
import com.milaren.util.debug.DebugController;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Groupvar that controls variables either directly or through a group controller.
 * Parameters can be given which variables to control (including exceptions) 
 *
 * The controlling is a group controlling for any controllables. However, there is a default
 * variable provided.
 * 
 */
public abstract class VarControlGroupVar extends GroupVar {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.VarControlGroupVar");

	private static final String TABLE_VARNAME = "TOAVariables";
	private static final String PARAM_DEFAULTVARID = "DefaultVar";
	private static final String PARAM_OVERRIDEUSER = "OverrideUser";
	
	private String defaultVarId = null;
	/**
	 * Starts empty rather than null, so getTOAVarId can always iterate it.
	 */
	private Map<String, String> toaVariables = Collections.emptyMap();
	private boolean overrideUserset = true;

	/** 
	 * DefaultVarId will be set or calculated immediately.
	 * 
	 * DefaultVariable will be set from the supdata constant "DefaultVar" or set as the same as the 
	 * groupvar itself.
	 */
	public VarControlGroupVar(StateVector state, StateData se, GroupHandler grouphandler) {
		super(state, se, grouphandler);
		// Without supdata the default variable is the groupvar's own ID, and overrideUserset stays
		// true.
		if (se.hasSupData()) {
			initData(se.getSupData());
		} else {
			defaultVarId = getID();
		}
	}
    /** 
     * DefaultVarId is set immediately: the given id, or the groupvar's own id if null.
     * 
     * @param defaultVar either to second variable id or null to deduct from groupvar
     */
	public VarControlGroupVar(StateVector state, StateData se, String defaultVar, GroupHandler grouphandler) {
		super(state, se, grouphandler);
		// Set before initData runs, so the DefaultVar constant is never read on this path.
		defaultVarId = (defaultVar == null) ? getID() : defaultVar;
		if (se.hasSupData()) {
			initData(se.getSupData());
		}
	}
	
	private void initData(Dataset data) {
		// a defaultvariable can already be set; it is only calculated here when still missing
		if (defaultVarId == null) {
			defaultVarId = data.existConstant(PARAM_DEFAULTVARID) ? 
					data.getConstantValue(PARAM_DEFAULTVARID) : getID();
		}
		// Defaults to true when absent. Any value other than "true" (case-insensitive) gives
		// false.
		overrideUserset = data.existConstant(PARAM_OVERRIDEUSER) ? 
				Boolean.parseBoolean(data.getConstantValue(PARAM_OVERRIDEUSER)) : true;		
		toaVariables = data.existTable(TABLE_VARNAME) ? 
				data.getTableAsMap(TABLE_VARNAME) : Collections.emptyMap();
	}
	
	protected boolean overrideUserset() {
		return overrideUserset;
	}


	/**
	 * Obtain the variable belonging to this toa. If no variable is found for this toa, the default
	 * variable id is used. 
	 * 
	 * Variable is selected by 
	 * 1) getting its variable id from the table, entry with controllable as toa name
	 * 2) if no entry matches, using the default variable id
	 * 
	 * @return null in case the component has been deleted, the id is empty or "ignore", or the variable does not exist
	 */
	protected StateVar getTOAVariable(GenericComponent comp) { 
		String id = getTOAVarId(comp);
		// An empty ID or "ignore" (any case) deliberately switches off control for this component.
		if (id == null || id.equals("") || id.equalsIgnoreCase("ignore")) return null;
		if (comp.isDeleting()) {
			logger.warn(DebugController.DEV, "Component has been deleted: "+comp);
			return null;
		}
		if (!comp.getStateVector().existVar(id)) return null;
		return comp.getStateVector().getVar(id);
	}

	/** 
	 * Get the variable id for this toa.
	 */
	private String getTOAVarId(GenericComponent comp) {
		// Returns the value of the first entry, in map iteration order, whose key matches the
		// component's type of actor.
		for (Map.Entry<String,String> each : toaVariables.entrySet()) {
			if (comp.isTypeOfActor(each.getKey())) return each.getValue();
		}
		return defaultVarId;
	}
    

    public String getDefaultVarId() {
        return defaultVarId; 
    }
    
    public Map<String, String> getTOAVariablesMap() {
        // Returns a copy, so later changes to toaVariables are not reflected and callers cannot
        // modify it.
        return Collections.unmodifiableMap(new LinkedHashMap<String, String>(toaVariables));
    }
}
