/*
 * A read-only control holding one value that is fixed at construction, with a domain containing
 * only that value. The constructor resolves the value through InitValueHandler and StateDomain.
 * Both setters log and refuse, and listener registration is ignored because the value never
 * changes.
 */
package com.milaren.core.state;

import com.milaren.core.api.StateValue;
import com.milaren.core.constants.ControlType;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.domain.StateDomain;
import com.milaren.core.state.value.StateValueFactory;
import com.milaren.util.debug.DebugController;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConstantControl extends EmptyControl
{

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.ConstantControl");

	private final StateValue value;
	private final StateDomain domain;

	// -------------------------------------------------------------------------------------------------
	// CONSTRUCTOR
	// -------------------------------------------------------------------------------------------------

	public ConstantControl(StateVector state, StateData data)
	{
		super(state, data);

		value = initValue(data, state);
		// The singleton list is immutable, so the domain, and with it the legal values, hold
		// exactly this one value.
		List domainValues = Collections.singletonList(value);
		domain = StateDomain.createDomain(this, data.valueType, domainValues);
	}

	/**
	 * Has three outcomes: with no init string it returns BaseVar.NOT_SET; with a string that
	 * createValue cannot resolve it returns a plain string value built from data.initId; otherwise
	 * it returns the resolved value.
	 */
	private StateValue initValue(StateData data, StateVector state)
	{
		String valueStr = InitValueHandler.getInitValue(data, state);

		if (valueStr == null)
		{
			logger.error("no constant value : {}", this);
			return BaseVar.NOT_SET;
		}

		StateValue result = StateDomain.createValue(valueStr, getValueType(), state.getHolder().getDatamgr().getModel());

		if (result == null)
		{
			logger.error("value not found on {} : {}", this, valueStr);
			return StateValueFactory.string(data.initId);
		}
		return result;
	}

	// -------------------------------------------------------------------------------------------------
	// StateControl
	// IMPLEMENTATION
	// -------------------------------------------------------------------------------------------------

	@Override
	public boolean setValue(StateValue value)
	{
		logger.error("not allowed : {}", this);
		return false;
	}

	@Override
	public boolean setValue(String value)
	{
		logger.error("not allowed : {}", this);
		return false;
	}

	@Override
	public StateValue getValue()
	{
		return value;
	}

	@Override
	public List<StateValue> getLegalValues()
	{
		return getDomain();
	}

	@Override
	public List<StateValue> getDomain()
	{
		return getDomainObject().getList();
	}

	@Override
	public StateDomain getDomainObject()
	{
		return domain;
	}

	@Override
	public ControlType getControlType()
	{
		return ControlType.CONSTANT;
	}

	@Override
	public int getControlleeSetup()
	{
		// just allow one action.
		return 1;
	}

	@Override
	public ValueStatus getValueStatus()
	{
		return ValueStatus.DEFAULT;
	}

	@Override
	public StateValue getDomainValue(String id)
	{
		// Only the exact ID of the constant value matches; any other id gives null.
		if (!id.equals(value.getID()))
		{
			return null;
		}
		return value;
	}

	@Override
	public final void addStateListener(StateListener listener)
	{
		// a constant never changes, so listeners are not registered
		logger.trace(DebugController.MARK, "not much use in listening for a constant : {}", this);
	}

	@Override
	public void removeStateListener(StateListener listener)
	{
		logger.trace(DebugController.MARK, "not much use in listening for a constant : {}", listener);
	}

	@Override
	public String toString()
	{
		return "Constant value " + value;
	}

}
