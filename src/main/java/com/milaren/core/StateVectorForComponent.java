package com.milaren.core;

import com.milaren.core.api.Role;
import com.milaren.core.api.StateHolder;
import com.milaren.core.proto.StateSetData;
import com.milaren.core.state.RoleVar;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateID;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVectorRules;
import com.milaren.util.debug.DebugMarkers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateVectorForComponent extends StateVectorRules {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.StateVectorForComponent");

	public StateVectorForComponent(ComponentState owner, StateSetData data) {
		super(owner, data);
	}

	@Override
	protected final StateHolder findHolder(String refname, boolean required) {
		return getRoleComponent(refname, required);
	}

	/**
	 * within each role, the first "[" marks the start of the unique argument
	 *  
	 */
	private class ScopeElement {
		RoleType roletype;
		String parameter;
		private boolean error;
		private String parsedRoleTypeString;

		public ScopeElement(String role) {
			parse(role);
		}

		public boolean invalid() {
			return error;
		}

		private void init(RoleType roletype, String parameter) {
			this.roletype = roletype;
			this.parameter = parameter;
		}

		/**
		 * Parses a single role, with an optional argument between brackets.
		 * @param role
		 */
		private void parse(String role) {
			// The whole string is kept first, so an unbracketed name that is not recognized is
			// reported in full.
			parsedRoleTypeString = role;

			// the second argument between "[" and "]"
			String parameter = null;

			// handle the generic scope roletypes
			int index = role.indexOf('[');
			if (index >= 0) {
				// the part before the bracket, used when reporting an unrecognized role
				parsedRoleTypeString = role.substring(0, index);
				// Everything after the first '[' except the last character becomes the parameter,
				// so the string is expected to end with ']', e.g. "ancestor[room]" gives type
				// "ancestor" and parameter "room".
				parameter = role.substring(index + 1, role.length() - 1);
			}
			RoleType roletype = getRoleType(parsedRoleTypeString);
			// && binds tighter than ||, so this rejects unknown names and any role variable
			// written with a bracket.
			if (roletype == RoleType.NONE || roletype == RoleType.ROLEVAR && index >= 0) {
				error = true;
				return;
			}
			if (roletype == RoleType.ROLEVAR) {
				// A role variable carries its own full name as the parameter, which the ROLEVAR
				// case uses to look the role up.
				parameter = role;
			}
			init(roletype, parameter);
		}

		@Override
		public String toString() {
			if (error) return "(Invalid scope element) No roletype recognized from '" + parsedRoleTypeString + "' on " + StateVectorForComponent.this.toString() + ". Probably a misspelled rolename. Recognized roles : " + getRoleVariables();
			return roletype.toString() + ((parameter != null) ? (" (" + parameter + ")") : "");
		}
	}

	private GenericComponent getRoleComponent(String role, boolean required) {
		ScopeElement scopeElement;
		scopeElement = new ScopeElement(role);
		// An unparseable element is logged as an error whether or not it is required.
		if (scopeElement.invalid()) {
			logger.error(scopeElement.toString());
			return null;
		}
		return getRoleComponent(scopeElement, required);
	}

	private GenericComponent getRoleComponent(ScopeElement scope, boolean required) {
		GenericComponent result;
		// This vector is only constructed with a ComponentState owner, which this cast relies on.
		ComponentState owner = (ComponentState) getHolder();
		switch (scope.roletype) {
		case NONE:
			result = null;
			break;

		case ME:
			result = owner;
			break;

		case WORLD:
			result = owner.getWorld().getWorldComponent();
			break;

		case PARENT:
			result = (GenericComponent) owner.getParent();
			break;

		case LINKOWNER:
			result = owner.getLinkParent();
			break;

		case ROOT:
			result = (GenericComponent) owner.getStructuralRoot();
			break;

		case MASTER:
			result = owner.getMaster();
			break;

			// climb the structure until a cluster is found 
		case CLUSTERORSELF:
			if (owner.isCluster()) {
				result = owner;
				break;
			}
		case CLUSTER:
			// post notice that the user might have entered the wrong assessment
			if (owner.isCluster()) {
				logger.debug(DebugMarkers.CHANGE, "Using 'scope=cluster' on a component that is a cluster itself ({}). Use 'scope=clusterorself' to return this component", owner);
			}

			ComponentState ancestor = owner;
			// The ancestor == owner term forces at least one step up, so CLUSTER never returns the
			// owner itself. Parents are climbed first, then link parents. If neither exists, the
			// loop stops at the topmost component reached, which may not be a cluster.
			while ((ancestor == owner || (ancestor != null && !ancestor.isCluster()))) {
				// first climb the line of parents
				if (ancestor.hasParent()) {
					ancestor = (ComponentState) (ancestor.getParent());
					continue;
				}
				// if no parent was found, get the linkparent
				if (ancestor.getLinkParent() == null) break;
				ancestor = (ComponentState) ancestor.getLinkParent();

			}
			result = ancestor;
			break;

		case ANCESTOR:
			if (scope.parameter == null) {
				logger.error("getRoleComponent.ancestor - no toa specified");
				result = null;
				break;
			}
			String toa = scope.parameter;

			// the structural parent which is described by toa
			ancestor = owner;
			// The owner itself is tested first. If no component matches toa, the topmost parent is
			// returned without matching.
			while (ancestor != null && !ancestor.isTypeOfActor(toa) && ancestor.hasParent()) {
				ancestor = (ComponentState) (ancestor.getParent());
			}
			result = ancestor;
			logger.warn("getRoleComponent - scoping to 'ancestor' very tentatively implemented. Called on '" + getHolder() + "' and found : " + result);
			break;

		case ROLEVAR:
			String role = scope.parameter;

			// the scope modifier specifies a rolevar
			Role roleVar = getRole(role);
			if (roleVar.isNone()) {
				if (required) logger.error("required role '{}' is not set to a component : {}", role, roleVar);
				result = null;
			} else {
				// TODO could optimize this by storing the direct
				// reference instead of the var.
				result = (GenericComponent) roleVar.getComponentValue();
			}
			break;

		default:
			logger.error("DEVERROR - unrecognized roletype : {}", scope.roletype);
			result = null;
			break;
		}
		// required only chooses the log level. A missing component returns null either way.
		if (result != null) return result;
		if (required) {
			logger.error("Role not connected : '{}' on {}", scope, getHolder());
		} else {
			logger.debug("Role not connected : '{}' on {}", scope, getHolder());
		}
		return null;
	}

	private enum RoleType {
		NONE, ME, PARENT, MASTER, WORLD, CLUSTER, CLUSTERORSELF, LINKOWNER, ROLEVAR, ANCESTOR, ROOT
	}

	/**	Takes the string description of a role and maps it to a known
	 * roletype. Names that are no fixed roletype are looked up as role variables.
	 * 
	 * @param role
	 * @return
	 */
	protected RoleType getRoleType(String role) {
		// Fixed names match case-insensitively and are tested before role variables, so a role
		// variable named like a fixed type is never reached by name.
		if (role == null) return RoleType.NONE;
		if (role.equalsIgnoreCase("me")) return RoleType.ME;
		if (role.equalsIgnoreCase("world")) return RoleType.WORLD;
		if (role.equalsIgnoreCase("parent")) return RoleType.PARENT;
		if (role.equalsIgnoreCase("master")) return RoleType.MASTER;
		if (role.equalsIgnoreCase("cluster")) return RoleType.CLUSTER;
		if (role.equalsIgnoreCase("clusterorself")) return RoleType.CLUSTERORSELF;
		if (role.equalsIgnoreCase("linkowner")) return RoleType.LINKOWNER;
		if (role.equalsIgnoreCase("root")) return RoleType.ROOT;
		if (role.equalsIgnoreCase("ancestor")) return RoleType.ANCESTOR;

		if (existRole(role)) return RoleType.ROLEVAR;

		return RoleType.NONE;
	}

	/**
	 * Navigates along the roles of the rolepath, starting at the holder of
	 * this statevector, and returns the component that is reached.
	 */
	public GenericComponent navigateRolePath(String rolepath) {
		return navigateRolePath(rolepath, true);
	}

	public GenericComponent navigateRolePath(String rolepath, boolean required) {
		// The path is split by StateID, and each segment is resolved from the component reached by
		// the previous one. An empty path returns this holder.
		StateID stateid = new StateID(rolepath, null);
		return getRoleComponent(stateid, required);
	}

	private GenericComponent getRoleComponent(StateID rolepath, boolean required) {
		if (rolepath.hasMore()) {
			// get the next component in the chain
			GenericComponent nextcomp = getRoleComponent(rolepath.getCurrent(), required);
			// When required, a broken link is logged here as well as inside the single-element
			// lookup.
			if (nextcomp == null) {
				if (required) logger.error("the role '{}' was not returning a component on : {}", rolepath.getCurrent(), this);
				return null;
			} else {
				// continue navigating along the path
				rolepath.advance();
				// advance moves the same StateID past the resolved segment before recursing. The
				// next component's vector is cast, so it must be a StateVectorForComponent.
				return ((StateVectorForComponent) nextcomp.getStateVector()).getRoleComponent(rolepath, required);
			}
		} else {
			// return this component
			return getHolder();
		}
	}

	@Override
	protected void initOneVar(StateVar var) {
		// check that all variables that have a valuetype of "component" are explicitly
		// constructed either as roles or references
		if (!(var instanceof RoleVar) && var.getValueType() == StateConstants.ValueType.VAL_COMPONENT) {
			// Dummy variables are exempt from this report. The variable is still initialized in
			// both cases.
			if (!var.isDummyVariable()) logger.error("MODEL ERROR - found variable with valuetype='component', which was not a componentvar : " + var.getFullID());
		}
		super.initOneVar(var);
	}

	@Override
	protected void deferFinish(StateVar var) {
		super.deferFinish(var);
	}
}
