package com.milaren.core.state;

import com.milaren.core.GenericComponent;
import com.milaren.core.api.Role;
import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateHolder;
import com.milaren.core.event.StateEvent;
import com.milaren.core.state.calculation.CalculationExporter;

import java.util.Collection;
import java.util.Iterator;

/**
 * Access to the state elements of one holder: controls, variables, roles, rule system handles and
 * external calculations, each looked up by pathname.
 */
public interface StateVector{

	StateHolder.StateHolderType getHolderType();

	GenericComponent getHolder();

	Collection<StateControl> getPublicList();

	/**
	 * Get the collection of all roles in this datapool.
	 *
	 * @return the collection of all roles.
	 */
	Collection<? extends Role> getAllRoles();

	/**
	 * get all state variables, based on the information the datapool has.
	 *
	 * @return a collection of statevariables
	 */
	Collection<? extends StateControl> getAllVariables();

	Collection<? extends StateControl> getAllControls();

	/**
	 * Pair with isAvailable: check with it before fetching.
	 */
	StateControl getControl(String pathname);

	/**
	 * tests if a control with given pathname exists.
	 * This method should be used before a control is fetched with getControl (for performance reasons)
	 *
	 * @param pathname the pathname to look for
	 * @return true if the control exists, and false else
	 */
	boolean isAvailable(String pathname);

	/**
	 * tests if a non-public control with given pathname exists
	 * @param string the pathname
	 * @return true if available, false else
	 */
	boolean isAvailableNonPublic(String string);

	/**
	 * gets a non-public control with given pathname
	 * @param string the pathname
	 * @return the control
	 */
	StateControl getControlNonPublic(String string);

	/**
	 * Pair with existVar: check with it before fetching.
	 */
	StateVar getVar(String pathname);

	Role getRole(String pathname);

	/**
	 * tests if a variable with given pathname (which has type StateVar) exists.
	 * This method should be used before a variable is fetched with getVar (for performance reasons)
	 *
	 * @param pathname the pathname to look for
	 * @return true if the variable exists, and false else
	 */
	boolean existVar(String pathname);

	boolean existRole(String pathName);

	Collection<RuleSystemHandle> getRuleSystemHandles();

	/**
	 * Looks up one handle of getRuleSystemHandles by pathname.
	 */
	RuleSystemHandle getRuleHandle(String pathname);

	/**
	 * Sends an event of the given type on behalf of source, tagged with name.
	 */
	void sendStateEvent(StateElement source, StateEvent.StateEventType eventType, String name);

	/**
	 * @return the external calculations
	 */
	Iterator<CalculationExporter> getExternalCalculations();

	/**
	 * @param port the external calculation to add
	 */
	void addExternalCalculation(CalculationExporter port);

}
