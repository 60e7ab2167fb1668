package com.milaren.core.state.custom;

import com.milaren.core.ComponentState;
import com.milaren.core.GenericComponent;
import com.milaren.core.api.Component;
import com.milaren.core.frame.LineController;
import com.milaren.core.proto.ModelData;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.RoleVar;
import com.milaren.core.state.StateVectorRules;
import com.milaren.exceptions.ModelErrorException;
import com.milaren.util.debug.DebugController;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inserts a newly created component into the line the holder belongs to (or owns),
 * at the role given by the line's insert behaviour ("lineinsert").
 */
public class LineInsertControl extends InsertControlVar {

	private static final Logger logger = LoggerFactory.getLogger(LineInsertControl.class);

	public static final String VARTYPE = "lineinsert";
	private static final String LINECONTROLLER_ID = "line";

	public LineInsertControl(StateVectorRules state, StateData se) {
		super(state, se);
	}

	/** returns the line controller of the line owner, or <code>null</code> if the holder is not on a line */
	private LineController getLineController() {
		GenericComponent lineowner = ((ComponentState)getHolder()).getLineOwner();
		if (lineowner==null) {
			logger.error(DebugController.MODEL, "'{}' is neither a line owner nor a line member : {}", getHolder(), this);
			return null;
		}
		return ((ComponentState)lineowner).getLineController(LINECONTROLLER_ID);
	}

	/** 
	 * {@inheritDoc}
	 * Sets the component into the insert role of the line.
	 */
	@Override
	public boolean setComponent(Component comp) {
		LineController line = getLineController();
		if (line==null) return false;
		RoleVar role;
		try {
			role = line.getInsertRole(getHolder());
		} catch (ModelErrorException e) {
			logger.error("no role to insert '{}' into the line : {}", comp, e.getMessage());
			return false;
		}
		if (role==null) {
			logger.error("no role to insert '{}' into the line of {}", comp, getHolder());
			return false;
		}
		return role.setComponent(comp);
	}

	/**
	 * returns the components along the line.
	 * */
	@Override
	public List<Component> getComponentList() {
		LineController line = getLineController();
		if (line==null) return Collections.emptyList();
		return line.getLineComponents();
	}

	/**
	 * creates domain data the given model, so that it SHOULD contain ALL components available.
	 * REMARK : this method does not need to be synchronised
	 * */
	@Override
	public StateData getDefaultData(ModelData model) {
		if (DEFAULT_STATEDATA==null) {
			DEFAULT_STATEDATA = new DefaultData(model, VARTYPE, "Line Component Inserter");
		}
		return DEFAULT_STATEDATA;
	}

	private static StateData DEFAULT_STATEDATA = null;
}
