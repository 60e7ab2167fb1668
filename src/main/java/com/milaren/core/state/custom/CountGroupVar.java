package com.milaren.core.state.custom;

import com.milaren.core.ComponentState;
import com.milaren.core.GroupHandler;
import com.milaren.core.api.StateValue;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.GroupVar;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.StateVector;
import com.milaren.core.state.ValueStatus;
import com.milaren.core.state.value.StateValueFactory;
import com.milaren.util.VarargHelper;
import com.milaren.util.debug.DebugController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * <b>Note</b> : This GroupVar is calculated of the number of components in the group (child-stateholders), given
 * that they are of a certain type-of-actor (TOA).
 * */
public class CountGroupVar extends GroupVar 
{
	/**
	 * Holds the number of child components whose type of actor matches the configured one. The
	 * value is always an integer taken from the domain.
	 */
	private static final Logger logger = LoggerFactory.getLogger(CountGroupVar.class);

	public static final String CUSTOMVARTYPE = "counter";
	/** specifies type of actor (parameter name) */
	private static final String PARAM_TOA = "toa";
	
	/** the parameter for the TOA (using {@value #PARAM_TOA}) */
	private String toa = null;
	/** the current count value */
	private int currentCount = 0;

	public CountGroupVar(StateVector state, StateData se, GroupHandler grouphandler) 
	{
		super(state, se, grouphandler);
		// needs only possible values
		setCanBeNone(false);
		initData(se);
	}
	
	private void initData(StateData se) {
		// Missing supplementary data or a missing toa constant both fall back to "all".
		if (!se.hasSupData()) {
			logger.error("no toa specified; assuming 'all' : {}", this);
			toa = "all";
			return;
		}
		if (se.getSupData()==null || !se.getSupData().existConstant(PARAM_TOA)) {
			logger.error("no toa specified; assuming 'all' : {}", this);
			toa = "all";
		} else {
			toa = se.getSupData().getConstantValue(PARAM_TOA);
		}
	}
	
	/** 
	 * {@inheritDoc}
	 * This is fixed to {@inheritDoc VAL_INTEGER}
	 */
	@Override
	public final StateConstants.ValueType getFixedValueType() {
		return StateConstants.ValueType.VAL_INTEGER;
	}

	@Override
	public boolean addedComponent(ComponentState comp) {
		// Components of other types leave the count unchanged but are still reported as accepted.
		if (comp.isTypeOfActor(toa)) {
			currentCount+=1;
			logger.debug(DebugController.DEV, "Added component with toa='{}', count={}: {}", VarargHelper.va(toa, currentCount, comp));
			recalculate();
		}
		return true;
	}
	
	@Override
	public boolean removedComponent(ComponentState comp) {
		if (comp.isTypeOfActor(toa)) {
			currentCount-=1;
			logger.debug(DebugController.DEV, "Removed component with toa='{}', count={}: {}", VarargHelper.va(toa, currentCount, comp));
			recalculate();
		}
		return true;
	}
	
	private void recalculate() {
		// The count must be an existing domain value. Example: with a domain of 0..4, a count of 5
		// marks the variable illegal and leaves the previous value in place.
		StateValue value = getDomainObject().findValue(StateValueFactory.integer(currentCount));
		if (value==null) {
			logger.error(DebugController.MODEL, "recalculate - the count ({}) is outside the domain of this variable " +
			"'{}'. Please modify the domain", currentCount, this );
			setIllegal(true);
			return;
		}
		setValueInternal(value, ValueStatus.CONSEQUENCE, StateConstants.ConstraintType.SYSTEM);
	}

	/** 
	 * {@inheritDoc}
	 * This is a calculated grouped value, you cannot modify it via the user.
	 */
	@Override
	protected boolean processChange() {
		// The value comes only from add and remove events, so a change request does no work here.
		return true;
	}
}
