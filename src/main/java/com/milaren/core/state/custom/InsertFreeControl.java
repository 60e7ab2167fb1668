package com.milaren.core.state.custom;

import com.milaren.core.ComponentMove;
import com.milaren.core.api.Component;
import com.milaren.core.proto.ModelData;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.StateVectorRules;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inserts a newly created component freely into the world, without a role.
 * Used on the world ("insertfree"); subclasses insert accessories of a component.
 */
public class InsertFreeControl extends InsertControlVar {

	private static final Logger logger = LoggerFactory.getLogger(InsertFreeControl.class);

	public static final String VARTYPE = "insertfree";

	public InsertFreeControl(StateVectorRules state, StateData se) {
		super(state, se);
	}

	/** 
	 * {@inheritDoc}
	 * Places the component freely in the world.
	 */
	@Override
	public boolean setComponent(Component comp) {
		boolean flag = getHolder().getWorld().connectComponent((ComponentMove)comp, null);
		if (!flag) {
			logger.error("could not place '{}' freely in the world", comp);
		}
		return flag;
	}

	/**
	 * creates domain data the given model, so that it SHOULD contain ALL components available.
	 * REMARK : this method does not need to be synchronised
	 * */
	@Override
	public StateData getDefaultData(ModelData model) {
		if (DEFAULT_STATEDATA==null) {
			DEFAULT_STATEDATA = new DefaultData(model, VARTYPE, "Free Component Inserter");
		}
		return DEFAULT_STATEDATA;
	}

	private static StateData DEFAULT_STATEDATA = null;
}
