package com.milaren.core.api;

import com.milaren.core.ComponentBase;
import com.milaren.core.ComponentState;
import com.milaren.core.ExternalCalculationAPI;
import com.milaren.core.complete.MessageHolder;
import com.milaren.core.constants.ControlType;
import com.milaren.core.proto.ModelDescriptionData;
import com.milaren.core.proto.VersionData;
import com.milaren.core.state.ShiftControl;
import com.milaren.core.state.StateVector;
import com.milaren.core.state.ValueStatus;
import com.milaren.core.state.value.StateValueUtils;
import com.milaren.util.Selectable;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class declares the access methods to the virtual product model held
 * by a {@link Manager} instance. For access to data beyond the information
 * available through this API, it might be necessary to consult the Manager object
 * it self through the {@link #getManager()} method.
 * 
 */
public class ConfigAPI {

	private static final Logger logger = LoggerFactory.getLogger(ConfigAPI.class.getName());

	private final Manager manager;

	private final ExternalCalculationAPI extCalcAPI;

	public ConfigAPI(Manager aManager) {
		this.manager = aManager;
		// Each ConfigAPI creates its own ExternalCalculationAPI, and getExternalCalculationAPI
		// always returns that same instance.
		this.extCalcAPI = new ExternalCalculationAPI();
	}

	/**
	 * Provides access to the Manager, to allow access to functionality
	 * of the manager which is not defined in the ConfigAPI.
	 */
	public Manager getManager() {
		// A missing manager is only logged. Null is still returned, so chained calls such as
		// getPMVersion throw a NullPointerException. Most methods read the field directly and skip
		// this log.
		if (this.manager == null) {
			ConfigAPI.logger.error("Manager is null");
		}
		return this.manager;
	}

	// Component Operations

	/**
	 * Returns the product model version defined in the current model, if it exists
	 */
	public String getPMVersion() {
		final ModelDescriptionData descdata = this.getManager().getDatamgr().getModel().getDescriptionData();

		// Both missing parts return null. A missing description is logged as a warning, a missing
		// version as an error.
		if (descdata == null) {
			ConfigAPI.logger.warn("This model is not under version compatibility control, no version defined. ");
			return null;
		}
		final VersionData verdata = descdata.getVersionData();
		if (verdata == null) {
			ConfigAPI.logger.error("This model is not under version compatibility control, no version defined. ");
			return null;
		}

		return verdata.getVersionAsString();
	}

	/**
	 * Returns a list containing all components available from the included hierarchy
	 * 
	 * @return the ids of the selectable components
	 */
	public Collection<String> getAllComponents() {
		// Returns a new list of ids, not the components themselves.
		return this.manager.getConfiguration().getSelectableComponents().stream()
				.map(c -> c.getID())
				.collect(Collectors.toList());
	}

	/**
	 * Creates a new component of the given type.
	 *
	 * @param compType Identifier of the type to instantiate.
	 * @return Id of the new component.
	 */
	public String insertComponent(String compType) { return manager.getConfiguration().insertComponent(compType); }
	
	/**
	 * Returns the currently selected component.
	 */
	public String getCurrentComponent() {
		final Selectable comp = this.manager.getWorld().getCurrentComponent();
		if (comp == null) {
			return null;
		} else {
			return comp.getID();
		}
	}

	/**
	 * Selects the given component in the configuration.
	 * 
	 * @param compid The id of the component to be selected.
	 */
	public void setCurrentComponent(String compid) {

		// getComponent already warns about an unknown id, so a miss is logged twice. A component
		// that is not a ComponentBase throws ClassCastException here.
		final ComponentBase comp = (ComponentBase) this.getComponent(compid);
		if (comp == null) {
			ConfigAPI.logger.error("component not found : {}", compid);
			return;
		}

		this.manager.getWorld().setCurrentComponent(comp);
	}

	/**
	 * Sets the specified viewpoint in the user configuration.
	 * 
	 * @param viewpointID the id of the viewpoint which the user wants to select
	 */
	public void setViewpoint(String viewpointID) {
		final ViewpointController vctr = this.manager.getConfiguration().getViewpointController();
		// Without a viewpoint controller the call is silently ignored.
		if (vctr == null) {
			return;
		}
		vctr.setViewpoint(viewpointID);
	}

	/**
	 * Returns the name of the specified component. See also getName interface in
	 * <i>ComponentState</i>.
	 * 
	 * @param compid The identifier of the component.
	 * @return the name of the specified component
	 */
	public String getComponentName(String compid) {
		ConfigAPI.logger.trace(DebugController.MARK, "Called");
		final BaseComponent cs = this.getStateHolder(compid);
		if (this.checkState(cs)) {
			return cs.getName();
		}
		return null;
	}

	/**
	 * Returns the type of the specified component. See also getTypeID interface in
	 * <i>ComponentState</i>.
	 * 
	 * @param comp The identifier of the component.
	 * @return The type of component.
	 */
	public String getType(String comp) {
		final BaseComponent cs = this.getStateHolder(comp);
		if (this.checkState(cs)) {
			return cs.getTypeID();
		}
		return null;
	}

	/**
	 * Returns whether the specified component is of the type specified. See also
	 * isTypeOfActor interface in <i>ComponentState</i>.
	 * 
	 * @param comp The id of the component.
	 * @param toa  The type which should be tested.
	 * @return True if the same type.
	 */
	public boolean isTypeOfActor(String comp, String toa) {
		final BaseComponent cs = this.getStateHolder(comp);
		if (!this.checkState(cs)) {
			return false;
		}
		return cs.isTypeOfActor(toa);
	}

	/**
	 * Returns all the public statevariables defined for the given component. All
	 * statevariables are captures that hold a control of some type.
	 * 
	 * @param comp The id of the component.
	 * @return The list of statevariables.
	 */
	public Collection<String> getAllVars(String comp) {
		final BaseComponent cs = this.getStateHolder(comp);
		if (!this.checkState(cs)) {
			return Collections.emptyList();
		}
		// selectable2String returns an empty list if any element is not a Selectable.
		return this.selectable2String(cs.getStateVector().getPublicList());
	}

	/**
	 * Returns all the roles defined for the given component.
	 * 
	 * @param comp The id of the component.
	 * @return The list of roles.
	 */
	public List<String> getAllRoles(String comp) {
		final BaseComponent cs = this.getStateHolder(comp);
		StateControl ctr = null;
		final List vec = new ArrayList();
		if (this.checkState(cs)) {
			// Every public entry is cast to StateControl. An invalid holder gives an empty list.
			final Iterator vars = cs.getStateVector().getPublicList().iterator();
			while (vars.hasNext()) {
				ctr = (StateControl) vars.next();
				if (this.isRole(ctr)) {
					vec.add(ctr.getID());
				}

			}
		}
		return vec;
	}

	/**
	 * Returns whether the specified control is available in the statevector of
	 * the specified component.
	 * 
	 * @param comp  The id of the component which attribute is requested.
	 * @param varId The id of the statevariable of comp which we want to access.
	 * @return True if available.
	 */
	public boolean isControlAvailable(String comp, String varId) {
		final BaseComponent cs = this.getStateHolder(comp);
		return this.checkStateAndControl(cs, varId);
	}

	/**
	 * Returns whether the specified variable exists in the statevector of the
	 * specified component.
	 * 
	 * @param comp  The id of the component.
	 * @param varId The id of the statevariable of comp which we want to access.
	 * @return True if available.
	 */
	public boolean isVariableAvailable(String comp, String varId) {
		final BaseComponent cs = this.getStateHolder(comp);
		if (this.checkState(cs)) {
			return cs.getStateVector().existVar(varId);
		}
		return false;
	}

	/**
	 * Returns whether the specified component variable is a role. See also isRole
	 * interface in <i>ComponentState</i>.
	 * 
	 * @param comp  The id of the component which statevariable is requested.
	 * @param varId The id of the statevariable of comp which we want to access.
	 * @return True if it is a role.
	 */
	public boolean isRole(String comp, String varId) {
		final BaseComponent cs = this.getStateHolder(comp);
		if (this.checkState(cs)) {
			// An unknown variable returns false without looking up the control.
			if (cs.getStateVector().isAvailable(varId)) {
				final StateControl ctr = this.getControl(cs, varId);
				return this.isRole(ctr);
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns the rolepath of the specified component. See also getRolePath
	 * interface in <i>ComponentState</i>.
	 * 
	 * @param comp The id of the component.
	 * @return The role path.
	 */
	public String getRolePath(String comp) {
		ConfigAPI.logger.trace(DebugController.MARK, "Called");
		final Component cs = this.getComponent(comp);
		if (this.checkState(cs)) {
			return cs.getRolePath();
		}
		return null;
	}

	/**
	 * Returns type of actor of the specified component. See also getTypeOfActor
	 * interface in <i>ComponentState</i>. DEPRECATED !!!
	 * 
	 * @param comp The id of the component.
	 * @return The type of actor.
	 */
	@Deprecated
	public String getTypeOfActor(String comp) {
		final Component cs = this.getComponent(comp);
		if (this.checkState(cs)) {
			return cs.getTypeOfActor();
		}
		return null;
	}

	/**
	 * Returns the {@link ValueStatus} of the specified variable. See also
	 * getValueStatus defined for <i>StateControl</i>.
	 * 
	 * @param comp  The id of the component.
	 * @param varId The id of the variable.
	 * @return The {@link ValueStatus} of the specified variable.
	 */
	public ValueStatus getValueStatus(String comp, String varId) {
		final BaseComponent cs = this.getStateHolder(comp);
		if (this.checkStateAndControl(cs, varId)) {
			final StateControl sc = this.getControl(cs, varId);
			return sc.getValueStatus();
		}
		return null;
	}

	/**
	 * Returns the value of the specified variable as string. See also getValue
	 * defined for <i>StateControl</i>.
	 * 
	 * @param comp  The id of the component.
	 * @param varId The id of the variable.
	 * @return The value of the specified variable.
	 */
	public String getValueAsString(String comp, String varId) {
		final StateValue s = this.getValue(comp, varId);
		if (s == null) {
			// A missing component or variable yields "", not null, unlike
			// getValueNonPublicAsString. This returns the value's name, while getValueID returns
			// its id.
			return "";
		}
		return s.getName();
	}

	/**
	 * Returns the value of the specified variable as a string identifier.
	 * 
	 * @param comp  The id of the component.
	 * @param varId The id of the variable.
	 * @return The value identifier of the specified variable.
	 */
	public String getValueID(String comp, String varId) {
		final StateValue s = this.getValue(comp, varId);
		if (s == null) {
			return "";
		}
		return s.getID();
	}

	/**
	 * Returns the value of the defined statevariable. See also getValue interface
	 * in <i>ComponentState</i>.
	 * 
	 * @param comp  The id of the component.
	 * @param varId The id of the statevariable.
	 * @return value The value of the statevariable.
	 */
	public StateValue getValue(String comp, String varId) {
		final BaseComponent cs = this.getStateHolder(comp);
		if (this.checkStateAndControl(cs, varId)) {
			return cs.getStateVector().getControl(varId).getValue();
		}
		return null;
	}

	/**
	 * Returns the boolean value of the defined statevariable.
	 * 
	 * @param comp  The id of the component.
	 * @param varId The id of the statevariable.
	 * @return value The value when referring to the statevariable.
	 */
	public boolean getValueAsBoolean(String comp, String varId) {
		final StateValue s = this.getValue(comp, varId);
		if (s != null) {
			// A missing variable also gives false, so callers cannot tell it apart from a false
			// value.
			return ConfigAPI.getBooleanValue(s);
		}
		return false;
	}

	/**
	 * Returns all of the domain values for a statevariable. See also
	 * getDomain defined for <i>StateControl</i>.
	 * 
	 * @param comp  The id of the component.
	 * @param varId The id of the variable.
	 * @return The collection of domain values.
	 */
	public Collection<StateValue> getDomainValues(String comp, String varId) {
		final BaseComponent cs = this.getStateHolder(comp);
		if (this.checkStateAndControl(cs, varId)) {
			return cs.getStateVector().getControl(varId).getDomain();
		}
		// Returns null on failure, whereas getLegalValues returns an empty list.
		return null;
	}

	/**
	 * Returns all the possible values for a statevariable that can be changed for
	 * the given component, i.e. a subset all within the domain that are allowed for
	 * changing the value of this statevariable.
	 * 
	 * @param comp  The id of the component which statevariable we want to use.
	 * @param varId The id of the statevariable.
	 * @return The current possible values of this statevariable.
	 */
	public Collection getLegalValues(String comp, String varId) {
		final BaseComponent cs = this.getStateHolder(comp);
		ConfigAPI.logger.trace(DebugController.MARK, "Called");
		if (!this.checkStateAndControl(cs, varId)) {
			return Collections.EMPTY_LIST;
		}
		final StateControl control = this.getControl(cs, varId);
		final Collection<StateValue> legalValues = control.getLegalValues();
		// Returns the ids of the legal values, not StateValue objects. One element that is not a
		// Selectable empties the whole result.
		return this.selectable2String(legalValues);
	}

	/**
	 * Sets the value of a designated statevariable, i.e. the user gives a reference
	 * to comp uses attribute varId and the new value is specified by select. See
	 * also setValue interface in <i>StateControl</i>.
	 * 
	 * @param comp   A reference to the component to get the variable from.
	 * @param varId  The id of the statevariable installed on the specified
	 *               component.
	 * @param select The new value of the variable that the user wants to set.
	 */
	public void setValue(String comp, String varId, String select) {
		final BaseComponent cs = this.getStateHolder(comp);
		ConfigAPI.logger.trace(DebugController.MARK, "called");
		if (this.checkStateAndControl(cs, varId)) {
			// An unavailable variable is a no-op after the logged warning. The control's boolean
			// result is dropped, so a rejected value is not reported.
			cs.getStateVector().getControl(varId).setValue(select);
		}
	}

	/**
	 * Sets the boolean value of a designated statevariable.
	 * 
	 * @param comp   The id of the component.
	 * @param varId  The id of the statevariable.
	 * @param select The new value.
	 */
	public void setBooleanValue(String comp, String varId, boolean select) {
		final BaseComponent cs = this.getStateHolder(comp);
		ConfigAPI.logger.trace(DebugController.MARK, "called");
		if (this.checkStateAndControl(cs, varId)) {
			if (!select) {
				cs.getStateVector().getControl(varId).setValue(StateValue.FALSE);
			} else {
				cs.getStateVector().getControl(varId).setValue(StateValue.TRUE);
			}
		}
	}

	/**
	 * Shifts the value of a designated statevariable. This method is only used for
	 * shift controls and is a complement to setValue which sets a complete new
	 * value. See also shift interface in <i>StateControl</i>.
	 * 
	 * @param comp      A reference to the component.
	 * @param varId     The id of the statevariable.
	 * @param direction Indication of the direction of the shift.
	 */
	public void shiftControl(String comp, String varId, int direction) {
		final BaseComponent cs = this.getStateHolder(comp);
		ConfigAPI.logger.trace(DebugController.MARK, "Called");
		if (this.checkStateAndControl(cs, varId)) {
			final StateControl sc = cs.getStateVector().getControl(varId);
			// The SHIFTER type check guards the cast below. A SHIFTER control that does not
			// implement ShiftControl would still throw ClassCastException.
			if (this.checkShiftControl(sc)) {
				((ShiftControl) sc).shift(direction);
			}
		}
	}

	/**
	 * Returns true if a designated statevariable can be shifted in the given
	 * direction.
	 * 
	 * @param comp      The id of the component.
	 * @param varId     The id of the statevariable in the component.
	 * @param direction Indication of the direction of the shift.
	 * @return True if it can be shifted.
	 */
	public boolean canShiftControl(String comp, String varId, int direction) {
		final BaseComponent cs = this.getStateHolder(comp);
		ConfigAPI.logger.trace(DebugController.MARK, "Called");
		if (this.checkStateAndControl(cs, varId)) {
			final StateControl sc = cs.getStateVector().getControl(varId);
			if (this.checkShiftControl(sc)) {
				// An unknown variable or a non-shift control also gives false, the same as a shift
				// that is not possible.
				return ((ShiftControl) sc).canShift(direction);
			}
		}
		return false;
	}

	// Structure Operations

	/**
	 * Checks if a given control is of type shift control.
	 * 
	 * @param control The control.
	 * @return True if a shift control.
	 */
	private boolean checkShiftControl(StateControl control) {
		// Callers reach this only after checkStateAndControl, so control is taken to be non-null.
		if (control.getControlType() != ControlType.SHIFTER) {
			ConfigAPI.logger.trace(DebugController.MARK, "control is not a shift contorl : {}", control);
			return false;
		}
		return true;
	}

	/**
	 * Test if a given control is of type role.
	 * 
	 * @param control The control.
	 * @return True if it is role type.
	 */
	private boolean isRole(StateControl control) {
		return control instanceof Role;
	}

	/**
	 * Returns the parent of the specified component. See also getParentID interface
	 * in <i>ComponentState</i>.
	 * 
	 * @param comp A reference to the component.
	 * @return Identifier of the parent.
	 */
	public String getParent(String comp) {
		final BaseComponent cs = this.getStateHolder(comp);
		// Groups and the world have no parent id and return null here. A null holder falls through
		// to checkState, which logs it.
		if (cs != null && !cs.isComponent()) {
			// only components have a parent id
			return null;
		}
		if (this.checkState(cs)) {
			return ((Component) cs).getParentID();
		}

		return null;
	}

	public String getComponentFromRole(String comp, String roleId) {
		ConfigAPI.logger.trace(DebugController.MARK, "Called");
		final BaseComponent cs = this.getStateHolder(comp);
		if (this.checkStateAndControl(cs, roleId)) {
			final StateControl ctr = cs.getStateVector().getControl(roleId);
			if (this.isRole(ctr)) {
				final Role sv = (Role) ctr;
				// A role set to none returns the id of its none value, not null. Null means an
				// invalid holder, an unknown or non-role variable, or no connected component.
				if (sv.isNone()) {
					return sv.getValue().getID();
				}
				final Component val = sv.getComponentValue();
				if (val != null) {
					return val.getID();
				}
			}
		}

		return null;
	}

	public boolean disconnectComponents(String comp1, String comp2) {
		// Both ids must resolve to a ComponentState, or the cast throws. comp2 is looked up only
		// after comp1 passes.
		final ComponentState c1 = (ComponentState) this.getComponent(comp1);
		if (!this.checkState(c1)) {
			return false;
		}
		final ComponentState c2 = (ComponentState) this.getComponent(comp2);
		if (!this.checkState(c2)) {
			return false;
		}
		final boolean flag = c1.disconnectFrom(c2);
		if (!flag) {
			ConfigAPI.logger.error("not able to disconnect {} and {}", c1, c2);
		}
		return flag;
	}

	// General Features

	/**
	 * Returns the name of the designated statevariable.
	 * 
	 * @param comp  The id of the component which the statevariable is defined at.
	 * @param varID The id of the statevariable.
	 * @return The name of the statevariable.
	 */
	public String getVarName(String comp, String varID) {
		final BaseComponent cs = this.getStateHolder(comp);
		if (this.checkStateAndControl(cs, varID)) {
			return cs.getStateVector().getControl(varID).getName();
		}
		return null;
	}

	public String getValueNonPublicAsString(String comp, String varId) {
		final StateValue value = this.getValueNonPublic(comp, varId);
		// A missing value gives null here, unlike the "" from getValueAsString.
		return value == null ? null : value.getID();
	}

	public StateValue getValueNonPublic(String comp, String varId) {
		final BaseComponent cs = this.getStateHolder(comp);
		if (this.checkState(cs)) {
			// Uses the non-public lookup, so it reaches variables that methods built on
			// isAvailable, such as getValue, report as unavailable.
			if (cs.getStateVector().isAvailableNonPublic(varId)) {
				return cs.getStateVector().getControlNonPublic(varId).getValue();
			} else {
				ConfigAPI.logger.error("Variable '{}' does not exist on component '{}'", varId, comp);
			}
		}
		return null;
	}

	// General Functions

	public static long getInt(StateValue s) {

		// The result is a long, not an int.
		return StateValueUtils.getInt(s);
	}

	public static boolean getBooleanValue(StateValue s) {

		return StateValueUtils.getBoolean(s);
	}

	public ExternalCalculationAPI getExternalCalculationAPI() {
		return this.extCalcAPI;
	}

	/**
	 * Runs the specified exporter and returns its result.
	 */
	@Deprecated
	public String getExporterData(String exporterName) {
		// Same call as runExporter.
		ConfigAPI.logger.trace(DebugController.MARK, "Called");
		return this.manager.getExporterController().runExporter(exporterName);
	}

	/**
	 * Runs the specified exporter and returns its result.
	 */
	public String runExporter(String exporterName) {
		ConfigAPI.logger.trace(DebugController.MARK, "Called");
		return this.manager.getExporterController().runExporter(exporterName);
	}

	/**
	 * Performs all defined and active completers on underlying model while
	 * returning information on if some change was made (i.e. model is complete) or
	 * not.
	 */
	public boolean isComplete() {
		// Only the no-argument completer calls use the Manager interface. The others cast to the
		// concrete com.milaren.core.Manager and throw ClassCastException for any other
		// implementation.
		return this.manager.getCompleteController().isComplete();
	}

	/**
	 * Performs all defined and active completers on underlying model while
	 * returning information on if anything was added to model (true) or not
	 * (false).
	 */
	public boolean doComplete() {
		return this.manager.getCompleteController().doComplete();
	}

	/**
	 * Performs the specified completer on underlying model while returning
	 * information on if some change was made (i.e. model is complete) or not.
	 */
	public boolean isComplete(String completerid) {
		return this.manager.getCompleteController().isComplete(completerid);

	}

	/**
	 * Performs the specified completer on underlying model while returning
	 * information on if anything was added to model (true) or not (false).
	 */
	public boolean doComplete(String completerid) {
		return ((com.milaren.core.Manager) this.manager).getCompleteController().doComplete(completerid);
	}

	/**
	 * Returns all complete messages as a plain string.
	 */
	public String getCompleteMessages() {
		// The plain string is the toString of the MessageHolder returned by getCompleteResult.
		return this.getCompleteResult().toString();
	}

	/**
	 *Returns all complete messages from the specified
	 * completer as a plain string.
	 */
	public String getCompleteMessages(String id) {
		return this.getCompleteResult(id).toString();
	}

	/**
	 * Returns all complete messages as a <i>MessageHolder</i>.
	 */
	public MessageHolder getCompleteResult() {
		return ((com.milaren.core.Manager) this.manager).getCompleteController().getResult();
	}

	/**
	 * Returns all complete messages from the specified completer as a <i>MessageHolder</i>.
	 */
	public MessageHolder getCompleteResult(String id) {
		return ((com.milaren.core.Manager) this.manager).getCompleteController().getResult(id);
	}

	// Debugging functions
	/**
	 * Checks that the stateholder exists and has a statevector.
	 */
	protected boolean checkState(BaseComponent cs) {
		// The two failures are logged separately, so a missing holder can be told apart from one
		// without a statevector.
		if (cs == null) {
			ConfigAPI.logger.error("StateHolder is null!");
			return false;
		} else if (cs.getStateVector() == null) {
			ConfigAPI.logger.error("StateHolder has no statevector: {}", cs);
			return false;
		}
		return true;
	}

	/**
	 * Checks whether the statevector referenced and the statevariable referenced
	 * has a control installed.
	 * 
	 * @param cs    A reference to the stateholder.
	 * @param varID The id of the statevariable.
	 * @return True if the control is available.
	 */
	protected boolean checkStateAndControl(BaseComponent cs, String varID) {
		if (!this.checkState(cs)) {
			return false;
		}
		// Uses isAvailable, not isAvailableNonPublic, so variables reachable only through the
		// latter fail here and need getValueNonPublic.
		if (!cs.getStateVector().isAvailable(varID)) {
			ConfigAPI.logger.warn("Control: {} not available in statevector: {}", varID, cs.getID());
			return false;
		}
		return true;
	}

	/**
	 * Finds the referred stateholder in the underlying model.
	 * 
	 * @param comp The id of the component.
	 * @return The stateholder.
	 */
	private BaseComponent getStateHolder(String comp) {
		// Nothing is logged here. A null result is passed on, and callers rely on checkState to
		// report it.
		return this.manager.getConfiguration().getStateHolder(comp);
	}

	/**
	 * Finds the referred component in the underlying model.
	 * 
	 * @param comp The id of the component.
	 * @return The component.
	 */
	protected Component getComponent(String comp) {
		// A miss is logged as a warning, but null is still returned to the caller.
		final Component cs = this.manager.getConfiguration().getComponent(comp);
		if (cs == null) {
			ConfigAPI.logger.warn("Could not locate the component: {}", comp);
		}
		return cs;
	}

	/**
	 * Returns the statevector for the designated component.
	 * 
	 * @param comp The id of the component.
	 * @return The statevector.
	 */
	protected final StateVector getStateVector(String comp) {
		final BaseComponent sh = this.getStateHolder(comp);
		// Returns null both for a missing holder and for a holder without a statevector, but only
		// the first case is logged.
		if (sh == null) {
			ConfigAPI.logger.trace(DebugController.MARK, "Stateholder not found : {}", comp);
			return null;
		}
		return sh.getStateVector();
	}

	/**
	 * Returns the specified control at a specified component. If the component
	 * has no statevector this method returns <b>null</b>.
	 * 
	 * @param comp  The referred component.
	 * @param varid The id of the statevariable to use at the component.
	 * @return The specified control.
	 */
	private StateControl getControl(BaseComponent comp, String varid) {
		final StateVector state = comp.getStateVector();
		// Does not check that varid exists. Callers run checkStateAndControl or isAvailable first.
		if (state == null) {
			ConfigAPI.logger.warn("stateholder not found : {}", comp);
			return null;
		}
		return state.getControl(varid);
	}

	/**
	 * Utility method for mapping a collection of selectables to its corresponding
	 * reference ids.
	 * 
	 * @param in the selectables
	 * @return the ids, or an empty list if an element is not a selectable
	 */
	private Collection selectable2String(Collection in) {
		// Any element that is not a Selectable aborts the mapping with an empty list rather than a
		// partial one. A null element throws at getClass.
		final Collection out = new ArrayList(in.size());
		final Iterator iterator = in.iterator();
		while (iterator.hasNext()) {
			final Object object = iterator.next();
			if (!(object instanceof Selectable)) {
				ConfigAPI.logger.error("wrong contenttype : {}", object.getClass());
				return Collections.emptyList();
			}
			out.add(((Selectable) object).getID());
		}
		return out;
	}

	/**
	 * Returns the id number of the component associated with the given string.
	 * 
	 * @param comp A reference to the component.
	 * @return The id number of a component.
	 */
	public int getIDNumber(String comp) {
		ConfigAPI.logger.trace(DebugController.MARK, "Called");
		// The id "world" maps to 0 without any lookup. An unknown component gives -1.
		if ("world".equals(comp)) {
			return 0; // kind of a hack
		}
		final ComponentBase cs = (ComponentBase) this.getComponent(comp);
		if (cs != null) {
			return cs.getIDNumber();
		}
		ConfigAPI.logger.error("Component {} not found", comp);
		return -1;
	}

	public void setCustomField(String id, String value) {

		// A null id or value, or an empty id, is logged and ignored. An empty value is accepted.
		if (id == null || value == null) {
			ConfigAPI.logger.error("Id/value is null");
			return;
		}
		if (id.equals("")) {
			ConfigAPI.logger.error("The id must not be blank");
			return;
		}
		this.getManager().getCustomDataHandler().setCustomField(id, value);
	}

	public String getCustomField(String id) {

		// A null or empty id is logged and returns null, the same as a field that is not set.
		if (id == null) {
			ConfigAPI.logger.error("Id is null");
			return null;
		}
		if (id.equals("")) {
			ConfigAPI.logger.error("The id must not be blank");
			return null;
		}
		return this.getManager().getCustomDataHandler().getCustomField(id);
	}

	public Iterator<String> getCustomFieldIDs() {
		return this.getManager().getCustomDataHandler().getCustomFieldIDs();
	}

	public void markConfigurationAsTemplate() {
		// The configuration must be the concrete World class, or this cast throws
		// ClassCastException.
		final com.milaren.core.World world = (com.milaren.core.World) this.manager.getConfiguration();
		world.markUsersetAsTemplate();
	}
}
