package com.milaren.core.state.custom;

import com.milaren.core.ComponentBase;
import com.milaren.core.World;
import com.milaren.core.api.Component;
import com.milaren.core.api.Role;
import com.milaren.core.api.StateValue;
import com.milaren.core.connection.Connection;
import com.milaren.core.constants.ControlType;
import com.milaren.core.proto.ComponentType;
import com.milaren.core.proto.DomainData;
import com.milaren.core.proto.ModelData;
import com.milaren.core.proto.StateData;
import com.milaren.core.proto.Table;
import com.milaren.core.state.InsertControl;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVector;
import com.milaren.core.state.StateVectorRules;
import com.milaren.core.state.value.StateValueUtils;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A variable whose chosen value is a component type. Choosing a value creates a component of that
 * type, passes it to setComponent, then finishes and picks it.
 */
public abstract class InsertControlVar 
extends StateVar
implements Role, InsertControl {

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.custom.InsertControlVariable");

	public InsertControlVar(StateVectorRules state, StateData se) {
		super(state, se);
		// This runs inside the constructor and calls the abstract getDefaultData before subclass
		// fields are initialised. Implementations may rely only on static state.
		fixDomainData(state, se);
	}
	
	/** modifies the given statedata so that it has a domain containing all components (from the datamgr).
	 * */
	private void fixDomainData(StateVector state, StateData se) {
		World world = state.getHolder().getWorld();
		// The domain of the passed data is set only when absent, and the data object itself is
		// modified. It defaults to every component in the model.
		if (se.getDomain()==null) {
			se.setDomain(getDefaultData(world.getDatamgr().getModel()).getDomain());
		}
		// "None" must be allowed on both the data and the variable, since the control rests at
		// none between insertions.
		if (!se.canBeNone) {
			se.canBeNone = true; // by default always true 
		}
		if (!canBeNone()) {
			setCanBeNone(true);
		}
	}

	/** returns state-data for this object with an initial domain, based on the given model-data */
	abstract StateData getDefaultData(ModelData model);

	/**
	 * creates standard state-data for Insert-data objects. 
	 */
	protected static class DefaultData extends StateData {

		DefaultData(final ModelData modeldata, final String VARTYPE, final String description) {
			super(VARTYPE, description);
			setVarType(VARTYPE);
			setValueType("component");
			DomainData domain = new DomainData(getID(), getName(), Table.ContentType.CT_COMPONENT);
			// The component list is copied when the data is built, so components added to the
			// model later are not in the domain.
			List<StateValue> list = new ArrayList<StateValue>(modeldata.getAllComponents());
			domain.setValueList(list);
			domain.setCanBeNone(true);
			canBeNone = true; // by default always true
			
			setDomain(domain); 
		}
	}

	/**
	 * {@inheritDoc} 
	 * This is fixed to <code>true</code>.
	 */
	@Override
	public final boolean isDummyVariable() {
		return true;
	}

	/** 
	 * {@inheritDoc}
	 * This is fixed to {@inheritDoc VAL_COMPONENT}
	 */
	@Override
	public final StateConstants.ValueType getFixedValueType() {
		return StateConstants.ValueType.VAL_COMPONENT;
	}

	@Override
	public final ControlType getControlType() {
		return ControlType.INSERT;
	}

	/** 
	 * {@inheritDoc}
	 * This processes the new created component.
	 */
	@Override
	protected final boolean processChange() {
		// Only a warning; creation proceeds even when the holder is not ready.
		if (!getHolder().isReady()) {
			logger.warn(DebugController.DEV, "Automatic? Domain is {}", getDomainObject().getList());
		}
		StateValue val = getValue();
		if (!StateValueUtils.hasValueType(val, StateConstants.ValueType.VAL_COMPONENT)) {
			logger.error("value is not a componenttype : {}", val);
			return false;
		}
		// The cast relies on the value-type check above.
		ComponentType type = (ComponentType)getValue();
		Component newComp = create(type);
		if (newComp==null) return false; // error has already been logged
		return insertAndFinish(newComp);
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	public Component getComponentValue() {
		// The control holds no component of its own, so this is always null.
		logger.trace(DebugController.MARK, "undefined for this control : {}", this);
		return null;
	}

	/**
	 * {@inheritDoc} 
	 */
	@Override
	public Connection getConnection() {
		logger.error("undefined for this control : {}", this);
		return null;
	}

	
	

	protected final Component create(ComponentType type) {
		try {
			// Any exception from creation is logged and turned into null, so processChange returns
			// false.
			return getHolder().getWorld().createComponent(type);
		} catch (Exception e) {
			logger.error("Could not create component of type: {}", type, e);
			return null;
		}
	}
	
	

	/** 
	 * Inserts the new created component into the role and 
	 * finishes the process. 
	 * @return <code>true</code> if everything was fine, <code>false</code> otherwise
	 * */
	@Override
	public final boolean insertAndFinish(Component newComponent) {
		boolean inserted = setComponent(newComponent);
		// finish runs only after a successful insert. A failed insert skips finishState and pick.
		boolean finished = inserted? finish(newComponent) : false;
		return finished;
	}
	
	
	/** finishes the creation process */
	private boolean finish(Component component) {
		// Finish the component, it is now attached to this role
		boolean finished = component.finishState();
		// pick happens only after finishState succeeds, so a component that failed to finish is
		// never picked.
		if (!finished) return false; // error has already been logged
		// Now receive the new component
		((ComponentBase)component).pick();
		return true;
	}
	
	@Override
	public List<Component> getComponentList() {
		return Collections.emptyList();
	}
}
