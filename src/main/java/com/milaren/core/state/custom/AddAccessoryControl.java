package com.milaren.core.state.custom;

import com.milaren.core.api.Component;
import com.milaren.core.api.Dataset;
import com.milaren.core.api.StateControl;
import com.milaren.core.proto.ModelData;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.StateVectorRules;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inserter that, before inserting a new accessory, writes this holder's id into the accessory's
 * owner-id variable.
 */
public class AddAccessoryControl extends InsertFreeControl {

	private static final Logger logger = LoggerFactory.getLogger(AddAccessoryControl.class);

	public static final String VARTYPE = "addaccessory";
	private static final String DATA_ACCESSORY_CONNECTION_VAR = "owneridvar";
	private String owneridvarid = null;

	public AddAccessoryControl(StateVectorRules state, StateData se) {
		super(state, se);
	}

	/**
	 * {@inheritDoc}
	 * Retrieves the id from the data.
	 * NOTE : the domain data is prepared in {@link #getDefaultData(ModelData)}
	 */
	@Override
	public void init() {
		// Without supplementary data the owner-id variable id stays null. setComponent then
		// returns true without inserting anything.
		if (getData().hasSupData()) {
			initData(getData().getSupData());
		}
		super.init();
	}

	private void initData(Dataset dataset) {
		owneridvarid = dataset.getConstantValue(DATA_ACCESSORY_CONNECTION_VAR);
		if (owneridvarid==null) {
			logger.error("id of the ownerid-variable not found on {}", this);
		}
	}

	/** 
	 * {@inheritDoc}
	 * Before adding, it tries to set the accessory's ownerid-variable 
	 * with the id of the parent component.
	 */
	@Override
	public boolean setComponent(Component newcomp) {
		if (owneridvarid==null) {
			return true; // case of a NULL-variable
		}
		StateControl owneridvar = newcomp.getStateVector().getControl(owneridvarid);
		if (owneridvar==null) {
			logger.error("the new accessory '{}' did not have an owneridvar. Should have id {}", newcomp, owneridvarid);
			return false;
		}
		String ownerid = getHolder().getID();
		// A failed write is logged but insertion still goes ahead. The result is false if either
		// the write or the insertion failed.
		boolean okvar = owneridvar.setValue(ownerid);
		if (!okvar) {
			logger.error("The add accessory process failed setting the accessorys 'owneridvar'. The accessory is considered 'free'." );
			// we will try anyway
		}
		boolean flag = super.setComponent(newcomp);
		return okvar & flag;
	}

	/**
	 * creates domain data the given model, so that it SHOULD contain ALL components available.
	 * REMARK : this method does not need to be synchronised
	 * */
	@Override
	public StateData getDefaultData(ModelData model) {
		// Built once from the first model passed and shared by all instances. Later models are
		// ignored.
		if (DEFAULT_STATEDATA==null) {
			DEFAULT_STATEDATA = new DefaultData(model, VARTYPE, "Accessory Component Inserter");
		}
		return DEFAULT_STATEDATA;
	}

	private static StateData DEFAULT_STATEDATA = null;
}
