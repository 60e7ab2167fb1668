/*
 * Compares a freshly loaded world against the saved scene it was built from and reports every
 * difference into a message collection. checkLoadedConfiguration walks the saved components,
 * groups, world and system data in that order, and each check resolves the matching live state
 * vector and compares saved variables and roles with it by value and by status. Variables whose
 * value differs are queued as VarLoadPair entries and returned so the caller can try to correct
 * them. Live variables that the save file does not mention are reported but do not change the
 * result.
 */
package com.milaren.core.saveload;

import com.milaren.core.ComponentState;
import com.milaren.core.World;
import com.milaren.core.api.Component;
import com.milaren.core.api.Role;
import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateValue;
import com.milaren.core.messagesystem.Message;
import com.milaren.core.messagesystem.MessageCollection;
import com.milaren.core.messagesystem.StdMessage;
import com.milaren.core.saveload.loadmessagesystem.LMMissingVarInSource;
import com.milaren.core.state.RoleVar;
import com.milaren.core.state.StateCollator;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVector;
import com.milaren.core.state.StateVectorImpl;
import com.milaren.core.state.ValueStatus;
import com.milaren.core.state.value.StateValueUtils;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The needsCorrection list is shared by every check and is never cleared, so repeated calls on one
 * instance keep adding to it.
 */
public class SceneChecker {

	private static final Logger logger = LoggerFactory.getLogger(SceneChecker.class);

	private final World world;
	private final SLConfiguration slConfiguration;
	private MessageCollection log;
	private final List<VarLoadPair> needsCorrection = new ArrayList<VarLoadPair>();
	private final LoadCopyExceptionsChecker loadCopyExceptionsChecker;
	/**
	 * When set, status differences between save file and loaded state are not reported and do not
	 * fail a check.
	 */
	private boolean ignore_valuestatus_errors;

	/**
	 * Only the log is set here, so this instance is for the public per-variable checks that use
	 * nothing but the log.
	 */
	public SceneChecker(MessageCollection log) {
		this.log = log;
		world = null;
		slConfiguration = null;
		loadCopyExceptionsChecker = null;
	}

	/**
	 * The load-copy exceptions checker is built from the world's data model, so world must not be
	 * null here.
	 */
	public SceneChecker(World world, SLConfiguration slConfiguration, boolean skipLoadCopyExceptions) {
		this(world, slConfiguration, new LoadCopyExceptionsChecker(skipLoadCopyExceptions, world.getDatamgr().getModel()));
	}

	private SceneChecker(World world, SLConfiguration slConfiguration, LoadCopyExceptionsChecker checker) {
		this.world = world;
		this.slConfiguration = slConfiguration;
		this.loadCopyExceptionsChecker = checker;
	}

	/**
	 * The okflag result is only written to the debug log; callers get the correction list, which
	 * holds whatever was collected before any exception cut the walk short.
	 */
	public final List<VarLoadPair> checkLoadedConfiguration(MessageCollection log) {
		this.log = log;
		logger.debug(DebugController.SUBIN, "checkLoadedConfiguration");
		boolean okflag = true;
		try {
			okflag &= checkLoadedComponents();
			okflag &= checkLoadedGroups();
			okflag &= checkLoadedWorld();
			okflag &= checkLoadedSystem();
		} catch (Exception e) {
			logger.error("checkLoadedConfiguration", e);
			logger.debug(DebugController.SUBOUT, "FAILED checking");
			return needsCorrection;
		}
		logger.debug(DebugController.SUBOUT, "{}", okflag);
		return needsCorrection;
	}

	/**
	 * Components are visited in the saved order and looked up by their saved object number, not by
	 * their ID.
	 */
	private boolean checkLoadedComponents() {
		boolean result = true;
		for (SLComponent slComponent : slConfiguration.getOrderedComponents()) {
			//Control the value's of the freshly loaded onto the saved in the loaded scene
			ComponentState component = (ComponentState) world.getComponent(slComponent.getObjectNr());
			boolean okvalue = true;
			if (component == null || component.getStateVector() == null) {
				// since the component has not been found it is not possible
				// to check its variabels
				logger.error("Component with id: {} and number: {} has not been loaded or has been deleted by resolution. ", slComponent.getID(), slComponent.getObjectNr());
				Message error = new StdMessage("Saved component not present in the loaded configuration", "The saved Component '" + slComponent.getID() + "' is not present in the loaded configuration", Message.Levels.CRITICAL);
				log.add(error);
				okvalue = false;
			} else {
				// Both checks run even if the first fails, so every difference on the component is
				// reported.
				okvalue &= checkVarsOn(component.getStateVector(), slComponent.getSLStateVars());
				okvalue &= checkComponentVarsOn(component.getStateVector(), slComponent.getSLComponentVars());
				result &= okvalue;
			}
		}
		return result;
	}

	/**
	 * Each saved group is looked up in the world by its ID and its plain state variables are
	 * checked.
	 */
	private boolean checkLoadedGroups() {
		boolean result = true;
		for (SLGroup each : slConfiguration.getGroups()) {
			result &= checkVarsOn(world.getGroup(each.getID()).getStateVector(), each.getSLStateVars());
		}
		return result;
	}

	private boolean checkLoadedWorld() {
		SLWorld slWorld = slConfiguration.getWorldData();
		return checkVarsOn(world.getWorldComponent().getStateVector(), slWorld.getSLStateVars());
	}

	/**
	 * Saved system data is optional, so a scene without it passes this step.
	 */
	private boolean checkLoadedSystem() {
		boolean result = true;
		SLSystem slSystem = slConfiguration.getSystemData();
		if (slSystem != null) {
			result &= checkVarsOn(world.getSystemComponent().getStateVector(), slSystem.getSLStateVars());
		}
		return result;
	}

	/**
	 * A saved variable missing from the vector is reported at MESSAGE level before the skip list
	 * is consulted, so even skipped IDs are reported when absent.
	 */
	private boolean checkVarsOn(StateVector stateVector, Collection<SLVar> slVariables) {
		// Called before the loop, so skip() is asked only after the checker has seen this vector.
		loadCopyExceptionsChecker.checkExceptionsFor(stateVector);
		boolean flag = true;
		String who = stateVector.getHolder().getID();
		for (SLVar slVar : slVariables) {
			StateVar configurationVar = stateVector.getVar(slVar.getID());
			if (configurationVar == null) {
				logger.error("checkVarValue {} is null. So skipping it. Not good!", slVar.getID());
				Message error = new StdMessage("Other", "ModelError: SimpleVar '" + slVar.getID() + "' not found on " + who, Message.Levels.MESSAGE);
				log.add(error);
				flag = false;

			} else if (loadCopyExceptionsChecker.skip(slVar.getID())) {
				continue;
			} else {
				// if succesfully check the value and the status and combine the result (AND)
				boolean okvalue = checkVarValue(stateVector, slVar, configurationVar);
				boolean okstatus = checkVarStatus(who, slVar, configurationVar);
				// The non-short-circuit & keeps checking the remaining variables after a failure.
				flag = flag & okvalue & okstatus;
			}
		}
		// Roles and dummy variables are left out here because roles are compared separately
		// against the saved component vars.
		checkMissingVars(filterNoRoleVars(stateVector), slVariables);
		return flag;
	}

	/**
	 * Unlike checkVarsOn, the first role that cannot be found ends the method with false, so the
	 * later roles and the missing-variable pass are not run.
	 */
	private boolean checkComponentVarsOn(StateVector stateVector, Collection<SLComponentVar> slVariables) {
		boolean flag = true;
		String who = stateVector.getHolder().getID();
		for (SLComponentVar slVar : slVariables) {
			Role configurationVar = stateVector.getRole(slVar.getID());
			if (configurationVar == null) {
				logger.error("componentVar '{}' not found on component {}. Skipping it. Not good!", slVar.getID(), who);
				Message error = new StdMessage("Other", "ModelError: ComponentVar '" + slVar.getID() + "' not found on " + who, Message.Levels.ERROR);
				log.add(error);
				return false;

			}
			// if succesfully check the value and the status and combine the result (AND)
			boolean okvalue = checkRoleVar(who, slVar, configurationVar);
			boolean okstatus = checkVarStatus(who, slVar, configurationVar);
			flag = flag & okvalue & okstatus;
		}
		checkMissingVars(filterNoFakeMe(stateVector), slVariables);
		return flag;
	}

	/**
	 * Requires the vector to be a StateVectorImpl because getRoleVariables is only reached through
	 * that class.
	 */
	private Collection<RoleVar> filterNoFakeMe(StateVector stateVector) {
		// copy the role variables of the component, leaving out the fakeme
		Collection<RoleVar> result = new ArrayList<RoleVar>();
		for (RoleVar roleVar : ((StateVectorImpl) stateVector).getRoleVariables()) {
			if (roleVar.getVarType() == StateConstants.VarType.FAKEME) {
				continue;
			} else {
				result.add(roleVar);
			}
		}
		return result;
	}

	/**
	 * The saved reference decides which of the two comparisons applies: expecting no component or
	 * expecting a specific one.
	 */
	boolean checkRoleVar(String csid, SLComponentVar slcv, Role roleVar)
	{
		if (isRoleVarNone(slcv)) {
			return checkRoleVarNone(csid, slcv, roleVar);
		} else {
			return checkRoleVarComponent(csid, slcv, roleVar);
		}
	}

	/**
	 * A reference number of 0 marks the older format where the role was stored as text, so "none"
	 * in any case means empty; newer entries carry their own NONE flag.
	 */
	public boolean isRoleVarNone(SLComponentVar slcv) {
		int referenceNumber = slcv.getReference();
		if (referenceNumber == 0) {
			// so this belongs to an old file
			String reference = slcv.getValue();
			return reference.equalsIgnoreCase("none");

		} else {
			return slcv.isNONE();
		}
	}

	/**
	 * With a numeric reference the live role must hold exactly StateValue.NONE, compared by
	 * identity; anything else fails at MESSAGE level.
	 */
	public boolean checkRoleVarNone(String who, SLComponentVar slcv, Role roleVar) {
		int reference = slcv.getReference();

		if (reference == 0) {

			return checkRoleVarNoneOld(who, slcv, roleVar);
		}

		if (roleVar.getValue() != StateValue.NONE) {

			Message error = new StdMessage("Other", "ValueError: Component: " + who + ". ComponentVar: " + roleVar.getID() + ". Loaded: " + reference + " Now: " + roleVar.getValue(), Message.Levels.MESSAGE);
			log.add(error);
			return false;

		}
		return true;

	}

	/**
	 * The older format only differs in that the saved text is shown in the message.
	 */
	private boolean checkRoleVarNoneOld(String csid, SLComponentVar slcv, Role roleVar) {
		String reference = slcv.getValue();
		if (roleVar.getValue() != StateValue.NONE) {

			Message error = new StdMessage("Other", "ValueError: Component: " + csid + ". ComponentVar: " + roleVar.getID() + ". Loaded: " + reference + " Now: " + roleVar.getValue(), Message.Levels.MESSAGE);
			log.add(error);
			return false;

		}
		return true;
	}

	/**
	 * The live role must point to a component whose ID number equals the saved reference: with
	 * reference 42, a component numbered 42 passes, one numbered 17 or no component at all fails
	 * at ERROR level.
	 */
	public boolean checkRoleVarComponent(String who, SLComponentVar slcv, Role roleVar) {
		int reference = slcv.getReference();

		if (reference == 0) {

			return checkRoleVarComponentOld(who, slcv, roleVar);
		}

		Component component = roleVar.getComponentValue();
		if (component == null) {
			Message error = new StdMessage("Other", "ValueError: Component: " + who + " ComponentVar: " + slcv.getID() + ". Loaded: " + reference + " Now: null", Message.Levels.ERROR);
			log.add(error);
			return false;
		}
		if (component.getIDNumber() != reference) {
			Message error = new StdMessage("Other", "ValueError: Component: " + who + ". ComponentVar: " + roleVar.getID() + ". Loaded: " + reference + " Now: " + component.getID(), Message.Levels.ERROR);
			log.add(error);
			return false;
		}
		return true;

	}

	/**
	 * The older format matches the component by its text ID, ignoring case, instead of by number.
	 */
	private boolean checkRoleVarComponentOld(String csid, SLComponentVar slcv, Role roleVar) {
		String reference = slcv.getValue();

		Component component = roleVar.getComponentValue();
		if (component == null) {
			Message error = new StdMessage("Other", "ValueError: Component: " + csid + " ComponentVar: " + slcv.getID() + ". Loaded: " + reference + " Now: null", Message.Levels.ERROR);
			log.add(error);
			return false;
		}
		if (!component.getID().equalsIgnoreCase(reference)) {
			Message error = new StdMessage("Other", "ValueError: Component: " + csid + ". ComponentVar: " + roleVar.getID() + ". Loaded: " + reference + " Now: " + component.getID(), Message.Levels.ERROR);
			log.add(error);
			return false;
		}
		return true;
	}

	/**
	 * A value check is done in two stages: the loaded value must be compatible with the saved one
	 * for the variable's type, and a logic variable's value must also fit its logic constraint.
	 */
	private boolean checkVarValue(StateVector stateVector, SLVar slVar, StateVar stateVar) {
		StateValue selvalue = stateVar.getValue();
		if (!StateCollator.compatibleValue(selvalue, slVar.getValue(), stateVar.getValueType())) {
			String message = "Inconsistency between the savefile and the loaded value for the variable '" + stateVar + ". Savefile value ='" + slVar.getValue() + "', value after load= '" + selvalue.getID() + "'";
			Message error = new StdMessage("Value difference", message, Message.Levels.ERROR);
			log.add(error);
			// the saved var caused a difference, so it needs correction, if possible
			needsCorrection.add(new VarLoadPair(slVar, stateVector));
			return false;

		}

		// For a logic variable UNASSIGNED always passes, a value found in the logic values falls
		// through to true, and any other value fails.
		if (stateVar.isLogic()) {
			// We have to do a second check on the result
			if (stateVar.getValue() == StateValue.UNASSIGNED) {
				return true;
			} else if (StateValueUtils.isIn(stateVar.getLogicValues(), stateVar.getValue())) {
			} else {
				logger.error("variables value not consistent with the value of the logicconstraint : {}. Logicvalue(s)={}", stateVar, stateVar.getLogicValues());
				String message = "Inconsistency between the loaded value for the variable '" + stateVar + " and the value of the logic constraint. Constraint values ='" + stateVar.getLogicValues() + "'";
				Message error = new StdMessage("Value difference", message, Message.Levels.ERROR);
				log.add(error);
				// Illegal variables are reported but not queued for correction.
				if (!stateVar.isIllegal()) { // there is no need to repair illegal values
					needsCorrection.add(new VarLoadPair(slVar, stateVector));
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * The live and saved statuses are compared by identity, so equal but distinct ValueStatus
	 * objects would count as a difference.
	 */
	private boolean checkVarStatus(String who, SLVar slv, StateControl stateVar) {
		if (ignore_valuestatus_errors) {
			return true;
		}
		ValueStatus setStatus = stateVar.getValueStatus();
		ValueStatus loadStatus = slv.getSetStatus();
		if (setStatus == loadStatus) {
			return true;
		}
		Message error = new StdMessage("Status difference", "Component: " + who + ". Var: " + stateVar.getID() + ". Loaded status: '" + loadStatus.toString() + "' Now: '" + setStatus.toString() + "'", Message.Levels.MESSAGE);
		log.add(error);
		return false;
	}

	/**
	 * Every live variable whose ID does not appear in the saved list gets an LMMissingVarInSource
	 * message; the scan is a nested loop, so cost grows with both sizes.
	 */
	public void checkMissingVars(Collection<? extends StateVar> vars, Collection<? extends SLVar> slVars) {
		for (StateVar stateVar : vars) {
			String varId = stateVar.getID();
			boolean found = false;
			for (SLVar slVar : slVars) {
				String slVarId = slVar.getID();
				if (varId.equals(slVarId)) {
					found = true;
					break;
				}
			}
			if (!found) {
				log.add(new LMMissingVarInSource(stateVar));
			}
		}
	}

	/**
	 * Requires a StateVectorImpl; dummy variables and any variable whose ID also names a role are
	 * dropped.
	 */
	private Collection<StateVar> filterNoRoleVars(StateVector stateVector) {
		//          copy the contents of the missing variables and remove the roles and the dummyvars from every component
		Collection<StateVar> result = new ArrayList<StateVar>();
		Collection<StateVar> allVariables = ((StateVectorImpl) stateVector).getStateVariables();
		for (StateVar each : allVariables) {
			if (each.isDummyVariable()) {
				continue;
			}
			boolean existRole = stateVector.existRole(each.getID());
			if (!existRole) {
				result.add(each);
			}
		}
		return result;
	}

	/**
	 * Must be set before checkLoadedConfiguration to take effect for that run.
	 */
	public void setIgnoreValueStatus(boolean flag) {
		this.ignore_valuestatus_errors = flag;
	}
}
