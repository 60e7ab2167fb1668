package com.milaren.core.state.custom;

import com.milaren.core.ComponentState;
import com.milaren.core.api.Component;
import com.milaren.core.api.Dataset;
import com.milaren.core.api.Role;
import com.milaren.core.api.StateHolder;
import com.milaren.core.proto.ModelData;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.StateVectorRules;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Appends new components to the end of a chain of role variables. The chain starts at the holder's
 * link role, and each filled link leads to a component whose own link role continues it.
 */
public class AddLinkedListControl extends InsertControlVar {

	private static final Logger logger = LoggerFactory.getLogger(AddLinkedListControl.class);

	public static final String VARTYPE = "addlinkedlist";
	private static final String DATA_LINK_CONNECTION_VAR = "nextlink";
	private static final String DATA_INSERT_VAR = "insertvar";
	private String linkvarid = null;
	private String insertvarid = null;
	private boolean disabled = true;
	private Role toprole = null;
	private StateHolder currentend = null;

	public AddLinkedListControl(StateVectorRules state, StateData se) {
		super(state, se);
	}

	/**
	 * {@inheritDoc}
	 * Retrieves the id from the data.
	 * NOTE : the domain data is prepared in {@link #getDefaultData(ModelData)}
	 */
	@Override
	public void init() {
		if (getData().hasSupData()) {
			initData(getData().getSupData());
		}
		super.init(); // NOTE : init state vector data through super-class
		// The control stays disabled unless the link id is configured and the top role exists on
		// the holder.
		if (linkvarid==null) return; // case of a NULL-variable
		// Without a separate insert variable, the new component goes into the first empty link
		// role itself.
		if (insertvarid==null) insertvarid = linkvarid;
		currentend = getHolder();
		toprole = currentend.getStateVector().getRole(linkvarid);
		if (toprole==null) {
			logger.error("the top-role of the linked list of accessories was not found : {}", linkvarid);
			return;
		}
		disabled = false;
	}

	private void initData(Dataset dataset) {
		linkvarid = dataset.getConstantValue(DATA_LINK_CONNECTION_VAR);
		if (linkvarid==null) {
			logger.error("id of the accessoryrole-variable not found on {}", this);
		}
		insertvarid = dataset.getConstantValue(DATA_INSERT_VAR);
	}

	/** 
	 * {@inheritDoc}
	 * Finds a free role to insert the accessory
	 */
	@Override
	public boolean setComponent(Component comp) {
		// While disabled, every component handed in is deleted and reported as handled.
		if (disabled) { 
			// remove the component as it will not be inserted
			((ComponentState)comp).delete(); // FIXME : so, the call to delete happens here. Why there?
			return true;
		}
		Role next = findFreeRole();
		if (next==null) {
			logger.error(DebugController.MODEL, "There is no free role to insert a new accessory. '{}' did not have an owneridvar. Should have id {}", currentend, linkvarid);
			return false;
		}
		boolean okvar = next.setComponent(comp);
		if (!okvar) {
			logger.error("The add accessory process failed inserting '{}' into the linked list. The accessory is considered 'free'.", comp );
		}
		return okvar;
	}
	
	/** finds the first free (none) role on the linked list. returns <code>null</code> if a role variable is missing */
	private Role findFreeRole() {
		// Precondition is a non-null top role, which holds once the control is enabled. The walk
		// ends only at an empty role, so a cyclic chain never terminates.
		Role next = toprole;
		StateHolder curcomp = getHolder();
		while (!next.isNone()) {
			curcomp = next.getComponentValue();
			next = curcomp.getStateVector().getRole(linkvarid);
			if (next==null) {
				logger.error(DebugController.MODEL, "The rolevariable '{}' pointing to the next accessory was not found on : {}", linkvarid, curcomp);
				return null;
			}
		}
		// This is the last component on the chain, or the holder itself when the top role is
		// empty.
		currentend = curcomp;
		if (linkvarid.equals(insertvarid)) {
			return next;
		}
		// Example: holder -> A -> B, with B's link role empty. This returns B's insert role rather
		// than B's empty link role.
		Role insert = currentend.getStateVector().getRole(insertvarid);
		if (insert==null) {
			logger.error(DebugController.MODEL, "The insert-rolevariable '{}' was not found on : {}", insertvarid, curcomp);
			return null;
		}
		return insert;
	}

	/**
	 * returns the components along the linked list, starting at the top-role.
	 * */
	@Override
	public List<Component> getComponentList() {
		if (toprole==null || toprole.isNone()) return Collections.emptyList();
		List<Component> result = new ArrayList<Component>();
		Role next = toprole;
		Component comp;
		while (!next.isNone()) {
			comp = next.getComponentValue();
			result.add(comp);
			// Follows the same link roles as findFreeRole, so the list is in chain order from the
			// top role.
			next = comp.getStateVector().getRole(linkvarid);
		}
		return result;
	}
	
	/**
	 * creates domain data the given model, so that it SHOULD contain ALL components available.
	 * REMARK : this method does not need to be synchronised
	 * */
	@Override
	public StateData getDefaultData(ModelData model) {
		// Built once from the first model passed and shared by all instances.
		if (DEFAULT_STATEDATA==null) {
			DEFAULT_STATEDATA = new DefaultData(model, VARTYPE, "Linked List Component Inserter");
		}
		return DEFAULT_STATEDATA;
	}

	private static StateData DEFAULT_STATEDATA = null;
}
