package com.milaren.core.state;

import com.milaren.core.api.StateHolder;
import com.milaren.core.api.StateValue;
import com.milaren.core.proto.ConstraintData;
import com.milaren.core.proto.ConstraintSetData;
import com.milaren.core.proto.ProtoDataset;
import com.milaren.core.state.calculation.CalcController;
import com.milaren.core.state.logic.LogicConstraint;
import com.milaren.core.system.CustomDataHandler;
import com.milaren.util.debug.DebugController;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-state registry of rule system handles keyed by id. It resolves the constraint ids found in a
 * var's data and attaches the matching constraints to that var. For each rule type it keeps one
 * default handle, used when an id carries no scope.
 */
public class RuleSystemHandler 
{
	private static final Logger logger = LoggerFactory.getLogger(RuleSystemHandler.class);

	private final StateVectorRules state;

	//Map All Rulesystems to the state
	private final Map<String,RuleSystemHandle> ruleHandles = new HashMap<>();

	// XXX: maybe remove double registrations if they are already
	// available elsewhere.
	private Map<String, CalcController> calculations = Collections.emptyMap();

	// RuleSystem defaults
	private RuleSystemHandle defaultCalculation = null;
	private RuleSystemHandle defaultLogic = null;
	private RuleSystemHandle defaultGeometric = null;
	private RuleSystemHandle defaultMirror = null;

	private static final String REFERENCE_CUSTOMDATA = "customdata";
	private static final String REFERENCE_LAUNCHDATA = "launchdata";
	private static final String REFERENCE_GLOBALDATA = "data";

	RuleSystemHandler(StateVectorRules state)
	{
		this.state = state;
	}

	public String toString() {
		return state.toString();
	}

	/**
	 * Clears the defaults, lets each non-reference rule system clean itself up, then empties the
	 * registry. Handles with no rule system assigned are skipped.
	 */
	public void cleanUp() {
		defaultCalculation = null;
		defaultGeometric = null;
		defaultLogic = null;

		for(RuleSystemHandle handle : ruleHandles.values()) {
			if(handle.isReference()) continue;

			CommonRuleSystem sys = (CommonRuleSystem)handle.getRuleSystem();
			if(sys != null) sys.cleanUp();
		}
		ruleHandles.clear();
		calculations = null;
	}

	/**
	 * Only non-reference handles with an assigned rule system are reset.
	 */
	void reset() {
		for(RuleSystemHandle handle : ruleHandles.values()) {
			if(handle.isReference()) continue;

			RuleSystem rulesystem = handle.getRuleSystem();

			if(rulesystem != null) {
				rulesystem.reset();
			}
		}
	}

	/**
	 * A duplicate id replaces the earlier handle in the map and is only logged. Every added
	 * handle, duplicate or not, is still offered to the defaults.
	 */
	public final void addRuleSystemHandle(RuleSystemHandle rulehandle) {
		if(rulehandle == null) {
			logger.error("can not add a null-handle");
			return;
		}
		logger.debug(DebugController.NOTE, "Adding {} to {}", rulehandle.getID(), state.getName());

		//Add rulesystem to map
		final Object previous = ruleHandles.put(rulehandle.getID(), rulehandle);
		if(previous != null) {
			logger.error("duplicate id : {} and {}", previous, rulehandle);
		}

		//Update default rulesystems;
		updateDefaultRuleSystems(rulehandle);
	}

	/**
	 * Returns null (and logs) for an unknown id, so callers must check the result.
	 */
	public final RuleSystemHandle getRuleHandle(String id) {
		RuleSystemHandle rsh = ruleHandles.get(id);
		if(rsh == null) logger.error("not found '{}' : {}", id, ruleHandles);
		return rsh;
	}

	/**
	 * This is the live map, not a copy, so changes made through it change this registry.
	 */
	Map<String, RuleSystemHandle> getRuleSystemMap() {
		return ruleHandles;
	}

	/**
	 * A live view of the registry's values.
	 */
	public final Collection<RuleSystemHandle> getRuleSystemHandles() {
		return ruleHandles.values();
	}

	/**
	 * Inner constraints are attached first. The var data's logic, calc and geometric ids follow in
	 * that order, which fixes the order of the var's constraints.
	 */
	final void handleOneVar(StateVar var) {
		handleInnerConstraints(var);

		//fetch the referenced constraint ids after the inner constraints are handled
		String gid = var.getData().getGeometricId();
		String cid = var.getData().getCalcId();
		String lid = var.getData().getLogicId();

		if(lid != null) {
			handleLogicConstraint(var, lid);
		}

		if(cid != null) {
			handleCalcConstraint(var, cid);
		}

		if(gid != null) {
			handleGeometricConstraint(var, gid);
		}
	}

	/**
	 * Constraints that are found in the data (facet, calcid, restriction)
	 * on a varible.
	 */
	private void handleInnerConstraints(StateVar var) {
		// Unknown constraint types are logged and skipped, and the remaining constraints are still
		// handled.
		for(ConstraintData cdata : var.getData().getConstraints()) {
			switch(cdata.getConstraintType()) {
			case MIRROR:
				handleMirrorConstraint(var, cdata, cdata.refvar);
				break;
			case CONSTANT:
				handleConstantConstraint(var, cdata);
				break;
			case SOFT:
				handleSoftConstraint(var, cdata.getLogicId());
				break;
			case LOGIC:
				handleLogicConstraint(var, cdata.getReferenceConstraint());
				break;
			case CALC:
				handleCalcConstraint(var, cdata.getReferenceConstraint());
				break;
			case GEOMETRY:
				handleGeometricConstraint(var, cdata.getReferenceConstraint());
				break;
			default:
				logger.error("Found unrecognized constraint type '{}' on: {}", cdata, var.getFullID());
			}
		}
	}

	/*
	 * Handle the mirror constraint, attaching the mirror-constraint
	 * onto a var and setting whatever is found on the specified string
	 * into the constraint.
	 */
	private void handleMirrorConstraint(StateVar var, ConstraintData data, String conid) {
		//TODO: make it nicer!
		StateVectorRules refstate = state;
		// An unscoped id is looked up on this state. For a scoped id, each segment is resolved
		// from the state found by the previous one, and the first segment must be world, system or
		// groupall.
		String refvar = conid;

		logger.trace(DebugController.MARK, "found Mirror on: {} to mirror {}", var, refvar);

		StateID stateid = StateID.valueOf(refvar);
		if(stateid.hasMore()) {
			String refstateid = stateid.getCurrent();
			if(!isGloballyAvailable(refstateid)) {
				//TODO: make aditional logic to find up through the hierarchy
				logger.error("Only allowed to 'scope' to World, System or groupall : " + stateid);
				return;
			}

			while(stateid.hasMore()) {
				//TODO: optimize lookup on restref?
				refstate = (StateVectorRules)refstate.findRefered(stateid.getCurrent(), true);
				// A scoped state that does not exist yet only logs; the mirror is then not
				// attached at all.
				if(refstate == null) {
					logger.error("special scoping to '{}' went wrong. The state is not available yet", refstateid);
					return;
				}
				stateid.advance();
			}

			refvar = stateid.getObject();
		}
		StateVar sourceVar = refstate.getVar(refvar);
		if(sourceVar == null) {
			logger.error("The mirrored variable '{}' is not found on : {}. Original scope={}",
					refvar, refstate, stateid.toString());
			return;
		}

		// With direction OUT the roles swap: this var becomes the source and the referenced var
		// receives the constraint. That is allowed only from groupall to world. Otherwise this var
		// receives a constraint sourced from the referenced var.
		if(data.getDirection() == Direction.OUT){
			//Special case allowing a sign from groupall -> world to be a "push" from groupall
			//to be mirrored onto world.
			//TODO: Improve on this, implementing it more naturally!
			if (!groupAllToWorld(var, state, refstate)) {
				logger.warn("Push-constraint with direction=out only allowed from 'groupall' to 'world'; was '{}'", state.getHolder());
				return;
			}
			logger.trace(DebugController.MARK, "Allowing 'push'-constraint with direction=out, to allow groupall->world constraints. Constraint : "+data);

			addMirrorConstraint(var, sourceVar, data);

		} else {
			addMirrorConstraint(sourceVar, var, data);
		}
	}

	/**
	 * The constraint is built on, or reused from, the source and is added to the target, so one
	 * source can feed several targets.
	 */
	private void addMirrorConstraint(StateVar sourceVar, StateVar targetVar, ConstraintData data)
	{
		MirrorConstraint mc = createMirrorConstraint(sourceVar, data);
		targetVar.addConstraint(mc);
	}

	/**
	 * True only if the var's state is a Group holder, this state's holder id is "groupall" and the
	 * referenced state is a World.
	 */
	private boolean groupAllToWorld(StateVar var, StateVector thisState, StateVector thatState)
	{
		return var.getStateVector().getHolderType() == StateHolder.StateHolderType.Group &&
				thisState.getHolder().getID().equals("groupall") &&
				thatState.getHolderType() == StateHolder.StateHolderType.World;
	}

	private boolean isGloballyAvailable(String stateid) {
		return stateid.equals("world") || stateid.equals("system") || stateid.equals("groupall");
	}

	/*
	 * Tries to find any existing (reused) constraint, and creates a new if none was found.
	 */
	public static MirrorConstraint createMirrorConstraint(StateVar sourceVar,
			ConstraintData data) {
		// A source var has at most one mirror constraint. Once one exists, it is returned and the
		// given data, including its value type, is ignored.
		if(sourceVar.getMirrorConstraintSource() != null) {
			return sourceVar.getMirrorConstraintSource();
		}

		//TODO: This should be changed to a cross-check on the source
		//and the "mirror" on lower level 
		if(data.valueType == StateConstants.ValueType.NOT_SET) {
			// An unset value type is copied from the source var into the passed data object
			// itself.
			data.valueType = sourceVar.getValueType();
		}

		MirrorConstraint mirrorConstraint = new MirrorConstraint(sourceVar.getStateVector(), data, sourceVar);
		sourceVar.addConstraint(mirrorConstraint);

		return mirrorConstraint;
	}

	private void handleSoftConstraint(StateVar var, String conid) {
		LogicConstraint con = getLogicConstraint(conid);

		if(con == null) {
			logger.error("constraint not found: {}", conid);
			return;
		}
		con.setSoft(true);

		var.addSoftConstraint(con);
	}

	private void handleGeometricConstraint(StateVar var, String conid) {
		Constraint con = getGeoConstraint(conid);
		if(con == null) {
			logger.error("Geo constraint '{}' not found in {}", conid, this);
			return;
		}
		var.addConstraint(con);
	}

	private Constraint getGeoConstraint(String conid) {
		if(conid == null) return null;

		// Geometric ids are never scoped. They always go to the default geometric handle, which is
		// the last one registered.
		RuleSystem ruleSystem = defaultGeometric == null ? null : defaultGeometric.getRuleSystem();
		if(ruleSystem == null) {
			logger.error("no geostate defined on: {}", state.getHolder());
			return null;
		}
		return ruleSystem.getConstraint(conid);
	}

	private void handleCalcConstraint(StateVar var, String conid)
	{
		Constraint con = getCalcConstraint(conid);

		if(con == null) {
			logger.error("Calculation constraint '{}' not found in {}", conid, this);
			return;
		}
		var.addConstraint(con);
	}

	private Constraint getCalcConstraint(String conid) {
		if(conid == null) {
			return null;
		}
		// A scoped calc id picks a controller from the calculations map by its first segment, and
		// reference handles are never in that map. An unscoped id uses the default calculation.
		StateID stateid = StateID.valueOf(conid);

		// XXX: try to push out the ruleHandle dispatch? 
		RuleSystem ruleSystem =
				stateid.hasMore() ? getCalcController(stateid.getCurrent()) :
					(defaultCalculation == null ? null : defaultCalculation.getRuleSystem());

		if(ruleSystem == null) {
			logger.error("No calculation defined on: {}", state.getHolder());
			return null;
		}
		return ruleSystem.getConstraint(stateid.getObject());
	}

	private void handleLogicConstraint(StateVar var, String conid) {
		LogicConstraint con = getLogicConstraint(conid);

		if(con == null) {
			logger.error("Logic constraint '{}' not found in {}", conid, this);
			return;
		}

		// A restriction in the logic constraint's data is set up on the constraint before the
		// constraint is attached to the var.
		if(((ConstraintData) con.getData()).getRestriction() != null) {
			ConstraintData.RestrictionData restriction = ((ConstraintData) con.getData()).getRestriction();
			createRestriction(var, restriction, con);
		}

		var.addConstraint(con);
	}

	private void createRestriction(StateVar var, ConstraintData.RestrictionData restriction, LogicConstraint constraint) {
		if(restriction.isChain()) {
			//TODO; Implement!

		} else {
			List<StateValue> restriction_list = null;
			if(restriction.isDomain()) {
				restriction_list = var.getDomainObject().getList();
			} else if(restriction.isList()) {
				//TODO: Do with enums as well
			}

			// An empty domain is treated like a missing list: it is logged and the constraint gets
			// no restriction.
			if(restriction_list == null || restriction_list.isEmpty()) {
				logger.error("No restriction list created from the restriction facet on variable '{}'. - object is '{}'", var, restriction_list);
			} else {
				constraint.setRestriction(restriction_list, restriction.getPriority());
			}
		}
	}

	/**
	 * Gets the logicconstraint with the given id,
	 * defaulting to the default logic when the id is not scoped.
	 * @param conid the (optionally scoped) constraint id
	 * @return the constraint, or null if it could not be resolved
	 */
	LogicConstraint getLogicConstraint (String conid)
	{
		if(conid == null) return null;

		StateID stateid = StateID.valueOf(conid);
		// A scoped logic id may name any registered handle, not only logic ones. The cast below
		// throws ClassCastException if the returned constraint is not a LogicConstraint.
		RuleSystemHandle rsh = stateid.hasMore() ? getRuleHandle(stateid.getCurrent()) : defaultLogic;

		if(rsh == null) {
			logger.error("no logic defined on: {}", state.getHolder());
			return null;
		}

		RuleSystem ruleSystem = rsh.getRuleSystem();
		if(ruleSystem == null) {
			logger.error("logicsystemhandle has no logic assigned yet");
			return null;
		}

		return (LogicConstraint) ruleSystem.getConstraint(stateid.getObject());
	}

	/**
	 * The value is either a literal or "scope:id", split at the first ':' only, so "data:a:b" asks
	 * for id "a:b". "customdata" and "launchdata" both read a custom field, and "data" reads a
	 * constant from the world's ProtoDataset. Any other scope disables the constraint.
	 */
	private void handleConstantConstraint(StateVar var, ConstraintData data)
	{
		// Either use calctag or constval to find the value
		// XXX: refactor this so that both paths interface the constant
		// consistently. 
		String conid = data.getReferenceConstraint();
		String convalue = data.initId; 

		logger.trace(DebugController.TEST, "found Constant constraint on : {} with value {}", var, convalue);

		//the reference constraint takes precedence over the init value
		String constantstr = (conid != null) ? conid : convalue;
		if(constantstr != null) {
			//Look for scope in the string
			final int index = constantstr.indexOf(':');
			if(index < 0) {
				// No scope/reference: this is our value
				convalue = constantstr;
			} else {
				//Extract scope and individual id
				//TODO: optimize this!
				String scopestr = constantstr.substring(0, index);
				String idstr = constantstr.substring(index + 1);

				if(scopestr.equals(REFERENCE_CUSTOMDATA) || scopestr.equals(REFERENCE_LAUNCHDATA)) {
					String fieldid = idstr;
					logger.trace(DebugController.TEST, "constant constraint based on a custom field : {}", fieldid);
					// Any exception while reaching the custom data handler disables the
					// constraint. A missing field instead reaches the null check below.
					try {
						CustomDataHandler fields = state.getHolder().getWorld().getManager().getCustomDataHandler();
						convalue = fields.getCustomField(fieldid);
						if(convalue == null) {
							logger.error("customfield not available : {}. Available fields={}", fieldid, fields.writeFields());
						}
					} catch(Exception ex) {
						logger.error("problems accessing custom fields. Constraint disabled.");
						return;
					}

				} else if(scopestr.equals(REFERENCE_GLOBALDATA)) {
					final String protoid = idstr;
					final ProtoDataset model = (ProtoDataset)
							state.getHolder().getWorld().getExtraData();

					logger.trace(DebugController.TEST, "constant constraint based on a global data element field : {}", protoid);
					if(model.existConstant(protoid)) {
						convalue = model.getConstantValue(protoid);
					} else if(model.existList(protoid)) {
						//TODO: support pointing to various data sets?
						//TODO: do with enums?
						logger.error("a list of values not supported yet.");
					} else {
						logger.error("referenced proto not found : {}", protoid);
						return;
					}
				} else {
					logger.error("Value reference no supported '{}'. Constraint disabled.", constantstr);
					return;
				}
			}
		}
		if(convalue == null) {
			logger.error("No value specified. Constraint disabled");
			return;
		}

		var.setConstantConstraint(convalue);
	}

	private void updateDefaultRuleSystems(RuleSystemHandle handle) {
		//Set Default
		if(handle.getRuleType() == ConstraintSetData.RULE_LOGIC) {
			updateDefaultLogic(handle);
		} else if(handle.getRuleType() == ConstraintSetData.RULE_CALCULATION) {
			// A RULE_CALCULATION handle must be a CalcController, otherwise this cast throws.
			updateDefaultCalculation((CalcController)handle);
		} else if(handle.getRuleType() == ConstraintSetData.RULE_GEOMETRIC) {
			updateDefaultGeometric(handle);
		} else if(handle.getRuleType() == ConstraintSetData.RULE_MIRROR) {
			updateDefaultMirror(handle);
		}
	}

	private void updateDefaultLogic(RuleSystemHandle logic)	{
		if(defaultLogic != null) {
			//TODO: fix, get rid of default constants
			logger.debug(DebugController.NOTE, "'{}' has multiple logics : {} and {}. '{}' will be default",
					state, defaultLogic.getID(), logic.getID(), defaultLogic.getID());
		}

		// The first logic registered stays default until a handle with id "logic" arrives; that
		// handle always takes over.
		if(defaultLogic == null || logic.getID().equals("logic")) {
			defaultLogic = logic;
		}
	}

	private void updateDefaultCalculation(CalcController calc) {
		// Same rule as logic: the first calc registered is default, and id "calc" always takes
		// over. Reference handles may become the default.
		if(defaultCalculation == null || calc.getID().equals("calc")) {
			defaultCalculation = calc;
		}

		// Reference calc handles are kept out of calculations, so scoped calc ids never reach
		// them.
		if(calc.isReference()) return;

		// The initial map is the immutable empty map; replace it before the first put.
		if(calculations.isEmpty()) calculations = new HashMap<>();
		calculations.put(calc.getID(), calc);
	}

	public Iterator getCalculations() {
		return calculations.values().iterator();
	}

	public CalcController getCalcController(String id) {
		// An id that is not in the map also yields null, but without a log entry.
		if(calculations.isEmpty()) {
			logger.error("no calculations on : {}", this);
			return null;
		}
		return calculations.get(id);
	}

	private void updateDefaultGeometric(RuleSystemHandle handle) {
		if(defaultGeometric != null) {
			logger.error("multiple geostates assigned to : {}", this);
		}
		defaultGeometric = handle;	
	}

	private void updateDefaultMirror(RuleSystemHandle handle) {
		if(defaultMirror != null) {
			logger.error("multiple mirrors assigned to: {}", this);
		}
		defaultMirror = handle;
	}

	/**
	 * An unscoped id goes to the handle with the fixed id for its type ("logic", "geostate",
	 * "calc"), not to the default fields. A negative type requires a scope. The type check applies
	 * only for positive types.
	 */
	final Constraint getConstraint(String id, int type) {
		//Break out the ruleModel: and tag specifier
		//If not specified; default to specified type
		StateID stateid = StateID.valueOf(id);
		final String rulesystemid;

		if(stateid.hasMore()) {
			rulesystemid = stateid.getCurrent();
			id = stateid.getObject();
		} else {
			//If no ID is specified and no type, we cant determine
			if(type < 0) {
				logger.error("ID of rulesystem must be specified for typeless constraints : {}", id);
				return null;
			} else {
				rulesystemid = getDefaultRuleSystemID(type);
			}
		}

		//Retrieve rulehandle
		RuleSystemHandle handle = getRuleHandle(rulesystemid);
		if(handle == null) {
			logger.error("no rulesystemhandle '{}' found on {}", rulesystemid, this);
			return null;
		}

		//If type is specified, match on the specified handle to see if it corresponds to the specified type
		if(type > 0 && handle.getRuleType() != type) {
			logger.error("rulesystem '{}' on {} has wrong type. Is/Requested : {}/{}", rulesystemid, this, handle.getRuleType(), type);
			return null;
		}

		//Fetch constraint
		RuleSystem rules = handle.getRuleSystem();
		if(rules == null) {
			logger.error("no access to rulesystem '{}' from {}", rulesystemid, this);
			return null;
		}
		return rules.getConstraint(id);
	}

	/**
	 * Unrecognized types fall back to "logic".
	 */
	private static final String getDefaultRuleSystemID(int type) {
		switch(type) {
		case ConstraintSetData.RULE_LOGIC:
			return "logic";
		case ConstraintSetData.RULE_GEOMETRIC:
			return "geostate";
		case ConstraintSetData.RULE_CALCULATION:
			return "calc";
		default:
			logger.error("unrecognized type : {}", type);
			return "logic";
		}
	}

	/**
	 * Disables only non-reference rule systems that are already assigned.
	 */
	public void disableRules() {
		for(RuleSystemHandle handle : ruleHandles.values()) {
			if(handle.isReference()) continue;

			RuleSystem rulesystem = handle.getRuleSystem();

			if(rulesystem != null) {
				rulesystem.setEnabled(false);
			}
		}
	}
}
