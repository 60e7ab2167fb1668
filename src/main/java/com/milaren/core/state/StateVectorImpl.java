/*
 * Keeps one component's state variables and controls by id and wires them together at startup.
 * addVar and addControl register elements and also sort them into role, access, group and public
 * collections. initialize links each single control to its controllee, initializes variables
 * before controls, and finally runs the subclass hook. Lookups take possibly scoped ids:
 * StateIDRef resolves which vector owns the object, and that vector then searches its public map,
 * its full control map and its variables, in that order. After cleanUp the maps are null, so no
 * other method should be called on the vector.
 */
package com.milaren.core.state;

import com.milaren.core.GenericComponent;
import com.milaren.core.TestConstants;
import com.milaren.core.api.Role;
import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateHolder;
import com.milaren.core.constants.ControlType;
import com.milaren.core.event.StateEvent;
import com.milaren.core.event.StateEventGenerator;
import com.milaren.core.proto.StateSetData;
import com.milaren.util.CollectionInitializer;
import com.milaren.util.debug.DebugController;
import com.milaren.util.java6.Java6HashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StateVectorImpl implements StateVector {
	private static final Logger logger = LoggerFactory
			.getLogger(StateVectorImpl.class);
	/**
	 * The map that every lookup and loop uses. The constructor points it at one of the three
	 * ordering maps below.
	 */
	private Map<String, StateVar> vars;
	/**
	 * These three maps hold the same variables in different iteration orders. All three exist only
	 * when TEST_VARIABLE_ORDERING is set; otherwise only the one that vars aliases is non-null.
	 */
	private Map<String, StateVar> vars_with_java6_order;
	private Map<String, StateVar> vars_with_add_order;
	private Map<String, StateVar> vars_with_default_order;
	/**
	 * These start as the shared immutable empty collections. Every insertion path first passes
	 * them through CollectionInitializer.newIfEmpty, because a put on an empty default would fail.
	 */
	private Map<String, RoleVar> roleVars = Collections.emptyMap();
	private Map<String, BaseControl> controls = Collections.emptyMap();
	/**
	 * Holds active controls and published variables by id. This is the map that getControl and
	 * isAvailable consult first.
	 */
	private Map<String, StateControl> publicControls = Collections.emptyMap();
	private List<GroupControl> groupControls = Collections.emptyList();
	/**
	 * Holds SENSOR controls only. They are never placed in controls, so they are not linked,
	 * initialized, looked up or cleaned up by this vector.
	 */
	private List<BaseControl> accessControls = Collections.emptyList();

	private final StateSetData data;
	private final GenericComponent holder;
	private final String name;

	/**
	 *
	 * @param holder
	 *            the component holding this vector; its id becomes the name
	 * @param data
	 */
	public StateVectorImpl(GenericComponent holder, StateSetData data) {
		this.data = data;
		this.holder = holder;
		// The holder is dereferenced here, so a vector cannot be built without one. Its id serves
		// as both getID and getName.
		this.name = holder.getID();
		// In test-ordering mode all three maps are built so that addVar can fill each one and
		// testVarOrderDifference can compare their orders. vars still aliases the default or the
		// Java6 map.
		if (TestConstants.TEST_VARIABLE_ORDERING) {
			vars_with_java6_order = new Java6HashMap<String, StateVar>();
			vars_with_default_order = new HashMap<String, StateVar>();
			vars_with_add_order = new LinkedHashMap<String, StateVar>();
			if (TestConstants.VAR_ORDER_JAVA6) {
				vars = vars_with_java6_order;
			} else {
				vars = vars_with_default_order;
			}
		} else {
			if (TestConstants.VAR_ORDER_JAVA6) {
				vars_with_java6_order = new Java6HashMap<String, StateVar>();
				vars = vars_with_java6_order;
			} else {
				vars_with_default_order = new HashMap<String, StateVar>();
				vars = vars_with_default_order;
			}
		}
	}

	protected final StateSetData getData() {
		return data;
	}

	/**
	 * @return the holder of this stateList (main component or subcomponent)
	 */
	@Override
	public final GenericComponent getHolder() {
		return holder;
	}

	@Override
	public final StateHolder.StateHolderType getHolderType() {
		return holder.getHolderType();
	}

	public final String getID() {
		return name;
	}

	public final String getName() {
		return name;
	}

	public void cleanUp() {
		if (holder == null) {
			logger.warn("no holder, this should be impossible!");
			return;
		}
		logger.trace(DebugController.MARK, "cleanUp on : {}", getID());

		// Role variables are also stored in vars, so cleaning vars covers them. roleVars is only
		// dropped, not iterated.
		for (StateVar var : vars.values()) {
			var.cleanUp();
		}
		vars = null;
		vars_with_add_order = null;
		vars_with_java6_order = null;
		vars_with_default_order = null;
		roleVars = null;

		for (BaseControl control : controls.values()) {
			control.cleanUp();
		}
		controls = null;
		groupControls = null;
		accessControls = null;
		publicControls = null;
	}

	public void reset() {
		// Only variables are reset; controls and the public map keep their state.
		for (StateVar var : vars.values()) {
			var.reset();
		}
	}

	public final void addControl(BaseControl control) {
		// DIRECTVAR and COMPONENT controls are dropped silently. They are not stored anywhere and
		// never become visible through lookups.
		if (control.getControlType() == ControlType.DIRECTVAR
				|| control.getControlType() == ControlType.COMPONENT) {
			return;
		}
		// Sensors bypass the duplicate check and group tracking.
		if (isAccessControl(control)) {
			addAccessControl(control);
			return;
		}

		String controlId = control.getID();
		// A duplicate id is only logged. The put below replaces the earlier control, which this
		// vector then no longer initializes or cleans up.
		if (controls.containsKey(controlId)) {
			logger.error("controls already contains one named : {}", control);
		}

		addControl(controlId, control);
		updateGroupControls(control);
	}

	public final void removeControl(String id) {
		BaseControl control = controls.get(id);
		if (control == null) {
			logger.error(
					"removeControl - control '{}' is not found on '{}'",
					id, this.getHolder());
			return;
		}
		// Deactivating first removes the control from publicControls. If it was never public, an
		// error is logged but removal still goes ahead.
		setActive(control, false);
		controls.remove(id);
		control.cleanUp();
	}

	private void addControl(String controlId, BaseControl control) {
		controls = CollectionInitializer.newIfEmpty(controls);
		controls.put(controlId, control);
	}

	private void addAccessControl(BaseControl sc) {
		accessControls = CollectionInitializer.newIfEmpty(accessControls);
		accessControls.add(sc);
	}

	private boolean isAccessControl(BaseControl sc) {
		switch (sc.getControlType()) {
		case SENSOR:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Both controls and variables pass through here. Only GroupControl instances are kept, and the
	 * contains check keeps each one listed at most once.
	 */
	private void updateGroupControls(BaseControl base) {
		if (!(base instanceof GroupControl)) {
			return;
		}
		GroupControl groupControl = (GroupControl) base;
		groupControls = CollectionInitializer.newIfEmpty(groupControls);
		if (!groupControls.contains(groupControl)) {
			groupControls.add(groupControl);
		}
	}

	/**
	 * Inactive elements are never published. A second element with the same id always overwrites
	 * the first; the branches below only decide what to log. The milder warning covers a
	 * SingleControl whose controllee shares its id, as with a self-referencing internal control.
	 */
	private final void addPublicControl(BaseControl sc) {
		if (!sc.isActive()) {
			return;
		}
		publicControls = CollectionInitializer.newIfEmpty(publicControls);
		StateControl oc = publicControls.put(sc.getID(), sc);
		if (oc == null) {
			return;
		}
		if (sc == oc) {
			logger.warn(DebugController.DEV,
					"The same control is already among the public controls - new {}",
					sc);
		} else if (sc instanceof SingleControl) {
			SingleControl sctr = (SingleControl) sc;
			if (sctr.getControllee() == oc) {
				logger.warn(
						DebugController.MODEL,
						"Control with the same id as its controllee encountered. 'Overriding' controls may result in inconsistencies : {}",
						oc);
			} else {
				logger.error(
						DebugController.MODEL,
						"another control with the same id already among public controls - new/old {} and {}",
						sc, oc);
			}

		} else {
			logger.error(
					DebugController.MODEL,
					"another control with the same id already among public controls - new/old {} and {}",
					sc, oc);
		}
	}

	public final void addVar(StateVar var) {
		String varId = var.getID();

		// The put happens before the duplicate check, so a duplicate id replaces the earlier
		// variable in vars. Only new ids are copied into the three test maps, and one of those is
		// vars itself.
		StateVar existing = vars.put(varId, var);
		if (existing != null) {
			logger.error(
					"statevector '{}' already contained a variable of that name : {}",
					this, varId);
		} else if (TestConstants.TEST_VARIABLE_ORDERING) {
			vars_with_default_order.put(varId, var);
			vars_with_add_order.put(varId, var);
			vars_with_java6_order.put(varId, var);
		}

		// Role and group tracking run even when the id was a duplicate.
		if (isRoleVar(var)) {
			addRoleVar(var);
		}
		updateGroupControls(var);
	}

	private void addRoleVar(StateVar var) {

		// On the first role variable, the immutable empty default is replaced with a map that uses
		// the same ordering choice as vars.
		if (roleVars == null || roleVars.isEmpty()) {
			if (TestConstants.VAR_ORDER_JAVA6) {
				roleVars = new Java6HashMap<String, RoleVar>();
			} else {
				roleVars = new HashMap<String, RoleVar>();
			}
		}
		roleVars.put(var.getID(), (RoleVar) var);

	}

	public boolean isRoleVar(StateVar var) {
		// Dummy variables never count as roles, even when they are RoleVar instances.
		if (var.isDummyVariable()) {
			return false;
		}
		return var instanceof RoleVar;
	}

	/**
	 * Starts up the stateLists holder. Order: variables, then controls - so all
	 * controls can do any initial calculations assuming their in- or controlled
	 * variables are ready.
	 */
	public final void initialize() {
		logger.debug(DebugController.SUBIN, "initialize : {}", getHolder());

		// Linking runs before any init(), so when initOneVar asks a variable for getControl, any
		// controller set through setController is already in place.
		initControlStructure();

		initializeStateVars();
		initializeControls();

		initializeSpecialRulesystem();

		logger.debug(DebugController.SUBOUT, "initialize : {}", getHolder());
	}

	abstract void initializeSpecialRulesystem();

	private void initializeStateVars() {
		if (TestConstants.TEST_VARIABLE_ORDERING) {
			testVarOrderDifference();
		}
		// A variable that throws is logged and skipped, and the remaining variables are still
		// initialized.
		for (StateVar var : vars.values()) {
			try {
				initOneVar(var);
			} catch (Exception ex) {
				logger.error("initialize : " + var, ex);
			}
		}
	}

	/**
	 * Walks the Java6 map in its own order, numbering from 1, and finds each variable's 1-based
	 * position in the default and insertion-ordered maps. For example, a variable third in Java6
	 * order and first in default order logs java6=3, working=1.
	 */
	private void testVarOrderDifference() {

		int java6nr = 1;
		for (StateVar var : vars_with_java6_order.values()) {
			int java8nr = findOrderNumberIn(var, vars_with_default_order);
			int addnr = findOrderNumberIn(var, vars_with_add_order);
			if (java6nr != java8nr) {
				logger.warn("TESTING 86 java7/8 : DIFFERENT     - java6="
						+ java6nr + ", working=" + java8nr + ", add=" + addnr
						+ " for var={}", var);
			} else {
				logger.error("TESTING 86 java7/8 : SAME ORDER - java6="
						+ java6nr + ", working=" + java8nr + ", add=" + addnr
						+ " for var={}", var);
			}
			java6nr++;
		}

	}

	/**
	 * Linear scan by identity rather than equals. It returns the 1-based position, or 0 with an
	 * error log when the variable is absent.
	 */
	private static int findOrderNumberIn(StateVar var, Map<String, StateVar> map) {
		int nr = 0;
		for (StateVar mapvar : map.values()) {
			nr++;
			if (var == mapvar) {
				return nr;
			}
		}
		logger.error("Var '{}' not found in map={}", var, map);
		return 0;
	}

	private void initializeControls() {
		logger.debug(DebugController.SUBIN, "initialize.controls");
		for (BaseControl control : controls.values()) {
			try {
				// A control that is already initiated, for example by an earlier init during this
				// pass, is not initialized again.
				if (!control.isInitiated()) {
					control.init();
				}
			} catch (Exception ex) {
				logger.error("initialize.control : " + control, ex);
			}
		}
		logger.debug(DebugController.SUBOUT, "initialize.controls");
	}

	private final void initControlStructure() {
		for (BaseControl control : controls.values()) {
			initControlStructure(control);
		}
	}

	/**
	 * sets up control-structure between controls and variables.
	 *
	 * @param control
	 */
	private void initControlStructure(BaseControl control) {
		// attaching control to controllee
		String refvarid = control.getData().refvar;
		// Only a SingleControl may name a refvar. Any other control type is logged and left out of
		// the public map, because the early return skips addPublicControl.
		if (refvarid != null) {
			if (!(control instanceof SingleControl)) {
				logger.error(
						"control found with 'refvar'. Must be 'SingleControl' (DEV concept) :  {}",
						control);
				return;
			}
			initControlStructure_single((SingleControl) control, refvarid);
		} else if (control.getData().reflist != null) {
			logger.trace(DebugController.TEST,
					"no refvar but have reflist - multicontrol ? {}", control);
		}
		// overrides multicontrol as multicontrol has reference-list
		else if (control.getControlType() == ControlType.CUSTOM) {
			// When getControlleeSetup() returns 1, the missing-reference warning is suppressed.
			if (control.getControlleeSetup() != 1) {
				logger.warn(
						"neither refvar nor reflist on custom control '{}' : {}",
						control.getClass(), control);
			}
		} else if (control.getControlleeSetup() != 1) {
			logger.warn(
					"no controllee found yet. This may be the PROTOTYPE 'chaincontrol' setup: {}",
					control);
		}

		// Inactive controls still go through linking. addPublicControl then declines to publish
		// them.
		if (!control.isActive()) {
			logger.warn("handling a non-active control : {}", control);
		}
		addPublicControl(control);
	}

	private void initControlStructure_single(SingleControl ctr, String refvarid) {
		logger.trace(DebugController.MARK, "setting it to control : {}",
				"initControls." + ctr.getID(), refvarid);
		BaseControl controllee = null;
		// Self-reference (internal control)
		if (refvarid.equals(ctr.getID())) {
			controllee = getVar(refvarid);
		} else {

			controllee = getControlInternal(refvarid);
		}
		if (controllee == null) {
			logger.error("the controlled var not found : {}", refvarid);
			return;
		}
		try {
			// The link is set in both directions. If setController throws, setControllee has
			// already been applied and the exception is only logged.
			ctr.setControllee(controllee);
			controllee.setController(ctr);
		} catch (Exception ex) {
			logger.error("problem assigning " + ctr + " to " + controllee, ex);
		}
	}

	// / INTERNAL METHODS ///
	//
	protected void initOneVar(StateVar var) {
		// Each variable is initialized at most once. Only public variables that are both initiated
		// and active are published.
		if (!var.isInitiated()) {
			var.init();
		}
		if (var.isPublic()) {
			if (var.isInitiated() && var.isActive()) {
				BaseControl control = var.getControl();
				if (control == var) {
					addPublicControl(control);
				} else {
					addPublicControl(var);
				}
			} else {
				// A postponed variable stays out of publicControls until activate adds it.
				logger.warn("not ready yet (r/a : " + var.isInitiated() + "/"
						+ var.isActive() + "), so postponing control : " + var);
			}
		}

	}

	public final BaseControl getControlInternal(String id) {
		// The id may be scoped. StateIDRef determines the owning vector and the bare object name,
		// and the search then runs on that vector.
		StateIDRef sir = new StateIDRef(this, id);
		return getControlInternal(sir);
	}

	private final BaseControl getControlInternal(StateIDRef id) {
		if (!id.resolveRef(false)) {
			logger.error("using scoping but link not found : {}",
					id.getErrorRole());
			return null;
		}
		return id.getCurrentState().getLocalControl(id.getObject());
	}

	/**
	 * Controls take precedence over variables with the same id. getVar logs an error when neither
	 * exists.
	 */
	private final BaseControl getLocalControl(String id) {
		BaseControl ctr = controls.get(id);
		if (ctr == null) {
			StateVar var = this.getVar(id);
			return var;
		}
		return ctr;
	}

	@Override
	public StateControl getControl(String id) {
		StateIDRef sir = new StateIDRef(this, id);
		return getControl(sir);
	}

	private StateControl getControl(StateIDRef id) {
		if (!id.resolveRef(false)) {
			logger.error("Scoped role not found in {} : {}", this,
					id.getErrorRole());
			return null;
		}
		return id.getCurrentState().getLocalPublicControl(id.getObject());
	}

	/**
	 * Search order is public controls, then all controls, then variables. A hit outside the public
	 * map is still returned, with a warning.
	 */
	private StateControl getLocalPublicControl(String id) {
		StateControl res = null;
		res = publicControls.get(id);
		if (res == null) {
			res = controls.get(id);
			if (res == null) {
				res = getVar(id);
			}
			if (res == null) {
				logger.warn("control '{}' not found on : {}", id, this);
				return null;
			}
			logger.warn("This control is not public : {}", res);
		}

		// Whichever element is found is checked for initiation, and an uninitialized one is only
		// logged, not withheld.
		errorIfNotReady(res);

		return res;
	}

	/**
	 * Finds the holder being referred to and returns its state vector.
	 *
	 * @param refname
	 *            (the id of the reference)
	 * @param required
	 *            (if required, errors are printed)
	 * @return the referred holder's state vector or 'null'
	 */
	protected final StateVector findRefered(String refname, boolean required) {
		StateHolder referedHolder = findHolder(refname, required);
		if (referedHolder == null) {
			return null;
		}
		return referedHolder.getStateVector();
	}

	protected abstract StateHolder findHolder(String refname, boolean required);

	@Override
	public StateVar getVar(String id) {
		StateVar var = vars.get(id);
		if (var == null) {
			logger.error("not found in {} : {}", getID(), id);
			return null;
		}
		return var;
	}

	@Override
	public boolean existVar(String id) {
		return vars.containsKey(id);
	}

	@Override
	public final Role getRole(String id) {
		return roleVars.get(id);
	}

	@Override
	public final boolean existRole(String id) {
		return roleVars.containsKey(id);
	}

	public boolean existControl(String id) {
		return controls.containsKey(id);
	}

	/**
	 * @param id
	 *            (not scoped)
	 * @return {@code true} if the supplied id(not scoped) is available <b>on the
	 *         'local' level</b>. (Returns the contained value - does not traverse
	 *         other vectors)
	 */
	private boolean isAvailableHere(String id) {
		return publicControls.containsKey(id);
	}

	/**
	 * Checks whether the this-scoped id exists within this vector, including its
	 * sub-vectors
	 *
	 * @param id
	 *            (may be a scoped local id)
	 */
	@Override
	public boolean isAvailableNonPublic(String id) {
		// A resolution failure, such as wrong scoping or an undefined role, makes the id
		// unavailable rather than raising an error.
		StateIDRef sir = traverseStateId(id);
		if (sir == null) {
			// referring to something that has wrong scoping, is undefined etc.
			return false;
		}
		// return control or var
		return sir.getCurrentState().isAvailableHere(sir.getObject())
				|| isAvailableVar(sir);
	}

	@Override
	/**
	 * Return no matter it's public, as long as it exists...
	 */
	public StateControl getControlNonPublic(String id) {
		StateIDRef sir = traverseStateId(id);
		if (sir == null) {
			// referring to something undefined etc.
			return null;
		}
		// Public objects go through getControl, which resolves the reference again and logs a
		// warning when the element is not ready. Anything else is returned as a variable, and
		// getVar logs an error when it is missing.
		if (sir.getCurrentState().isAvailableHere(sir.getObject()))
			return getControl(sir);

		return getScopedVar(sir);
	}

	private boolean isAvailableVar(StateIDRef id) {
		return id.getCurrentState().existVar(id.getObject());
	}

	private StateVar getScopedVar(StateIDRef id) {
		return id.getCurrentState().getVar(id.getObject());
	}

	/**
	 * Checks whether the this-scoped id exists within this vector, including its
	 * sub-vectors
	 *
	 * @param id
	 *            (may be a scoped local id)
	 */
	@Override
	public boolean isAvailable(String id) {
		StateIDRef sir = traverseStateId(id);
		// Only the public map counts here, so existing but inactive controls and unpublished
		// variables report false.
		return sir == null ? false : isAvailablePublicControl(sir);
	}

	private StateIDRef traverseStateId(String scopedId) {
		if (scopedId == null) {
			logger.error("called with null");
			return null;
		}
		StateIDRef id = new StateIDRef(this, scopedId);
		if (!id.resolveRef(false)) {
			return null;
		}
		return id;
	}

	private boolean isAvailablePublicControl(StateIDRef id) {
		// if id is not keyword, hierarichal state is already found
		// if id is keyword, keyword can only be found in hierarichal state
		return id.getCurrentState().isAvailableHere(id.getObject());
	}

	private void errorIfNotReady(StateControl se) {
		// This cast assumes every StateControl that reaches here is also a StateElement.
		if (!((StateElement) se).isInitiated()) {
			logger.error("MAJOR ERROR. Control is not ready: {}", se.getID());
		}
	}

	@Override
	public void sendStateEvent(StateElement control,
			StateEvent.StateEventType eventtype, String message) {
		// Local listeners are notified only when at least one has been registered. World-level
		// delivery happens on every call.
		if (stateEventGenerator != null) {
			stateEventGenerator.fireStateEvent(getHolder(), control, eventtype,
					message);
		}
		getHolder().getWorld().sendStateEventGlobal(getHolder(), control,
				eventtype, message);
	}

	/**
	 * Created lazily by the first addStateListener and never discarded.
	 */
	private StateEventGenerator stateEventGenerator = null;

	public final void addStateListener(com.milaren.core.event.StateListener listener) {
		if (stateEventGenerator == null) {
			stateEventGenerator = new StateEventGenerator();
		}
		stateEventGenerator.addStateListener(listener);
	}

	public final void removeStateListener(com.milaren.core.event.StateListener listener) {
		if (stateEventGenerator == null) {
			logger.error("no statelisteners found while removing : {}", listener);
			return;
		}
		stateEventGenerator.removeStateListener(listener);
	}

	public void setActive(StateElement element, boolean flag) {

		if (!(element instanceof BaseControl)) {
			logger.error("only meaningful on a StateControl. Called on : {}",
					element);
			return;

		}
		BaseControl control = (BaseControl) element;
		// For a variable, activation acts on the result of its getControl. A variable with a
		// separate controller therefore publishes or withdraws that controller under the
		// controller's id.
		if (element.getElementType() == StateConstants.ElementType.ET_VAR)
			control = ((BaseVar) element).getControl();

		if (flag)
			activate(control);
		else
			deactivate(control);

	}

	private void activate(BaseControl control) {
		String id = control.getID();
		// A second activation is rejected rather than replacing the existing entry.
		if (publicControls.containsKey(id)) {
			logger.error("activating an already active control : {}", control);
			return;
		}
		publicControls = CollectionInitializer.newIfEmpty(publicControls);
		publicControls.put(id, control);

		// making sure control is in 'controls'.
		if (!controls.containsKey(id)) {
			logger.warn("controls did not contain : {}", id);
			addControl(id, control);
		}

	}

	private void deactivate(BaseControl control) {

		logger.trace(DebugController.MARK, "deactivating : {}",
				"deactivate." + getID(), control);
		// Removal is by id, so whatever element is published under that id is withdrawn.
		StateControl removed = publicControls.remove(control.getID());
		if (null == removed) {
			logger.error("deactivating an non-active control : {}", control);
		}
	}

	@Override
	public String toString() {
		return getID();
	}

	@Override
	public Collection<StateControl> getPublicList() {
		// These getters return values() views of the internal maps, so the collections change as
		// elements are added, activated or removed.
		return publicControls.values();
	}

	@Override
	public Collection<? extends StateControl> getAllControls() {
		return controls.values();
	}

	@Override
	public Collection<? extends StateControl> getAllVariables() {
		return vars.values();
	}

	@Override
	public Collection<? extends Role> getAllRoles() {
		return roleVars.values();
	}

	protected Collection<GroupControl> getGroupControls() {
		return groupControls;
	}

	public Collection<StateVar> getStateVariables() {
		return vars.values();
	}

	// order is not deterministic
	public Collection<RoleVar> getRoleVariables() {
		return roleVars.values();
	}

	public Collection<BaseControl> getControls() {
		return controls.values();
	}

	/**
	 * Standalone demo that inserts three entries into a HashMap and prints them through values()
	 * and keySet() to show HashMap iteration order. It does not touch any state vector.
	 */
	public static void main(String[] args) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("b", "Hullabulla1");
		map.put("a", "Hullabulla2");
		map.put("c", "Hullabulla3");
		for (String let : map.values()) {
			System.out.println("let : " + let);
		}
		for (String key : map.keySet()) {
			System.out.println("let : " + key + " / " + map.get(key));
		}

	}

}
