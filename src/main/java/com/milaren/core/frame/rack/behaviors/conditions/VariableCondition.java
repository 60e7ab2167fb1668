/*
 * Tests an integer state variable of a component against a fixed number, using one of four
 * comparisons, as a rack behavior condition. setUp and cleanUp register and unregister the
 * variable id with the rack controller's variable change dispatcher, so those calls should bracket
 * the period in which the condition is evaluated. Any lookup or type problem is logged and the
 * test yields false.
 */
package com.milaren.core.frame.rack.behaviors.conditions;

import com.milaren.core.ComponentState;
import com.milaren.core.api.StateControl;
import com.milaren.core.frame.rack.RackController;
import com.milaren.core.state.StateConstants;
import com.milaren.core.state.value.StateValueUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariableCondition extends AbstractCondition {
	public static enum Operator {
		EQUAL_TO, DIFFERENT_FROM, LESS_THAN, GREATER_THAN;
	}

	private static final Logger logger = LoggerFactory.getLogger(VariableCondition.class);
	
	private String varId;
	private int value;
	private Operator operator;
	
	public VariableCondition(String varId, Operator op, int value) {
		this.varId = varId;
		this.value = value;
		this.operator = op;
	}
	
	@Override
	public boolean test(ComponentState comp) {
		// The control is looked up by id on the given component. A missing control, a non-integer
		// value type or an unhandled operator all reach the final return false.
		StateControl var = RackController.getControl(comp, varId);
		
		if (var != null) {
			if (var.getValueType() != StateConstants.ValueType.VAL_INTEGER) {
				logger.error("Value type of var '{}' on component '{}' is not integer.", varId, comp.getID());
			} else {
				StateConstants.ValueType type = var.getValueType();
				if (type.isNumber()) {
					int val = StateValueUtils.getInt(var.getValue());

					// Example: with operator LESS_THAN and value 5, a variable holding 3 gives
					// true and one holding 5 gives false.
					switch (operator) {
					case EQUAL_TO:
						return val == value;
					case DIFFERENT_FROM:
						return val != value;
					case GREATER_THAN:
						return val > value;
					case LESS_THAN:
						return val < value;
					default:
						logger.error("Operator not implemented: {}", operator);
					}
				}
			}
		} else {
			logger.error("No var with id '{}' on '{}'", varId, comp);
		}
		
		return false;
	}

	@Override
	public void setUp() {
		getRackController().getVariableChangeEventDispatcher().addVariable(varId);
	}

	@Override
	public void cleanUp() {
		getRackController().getVariableChangeEventDispatcher().removeVariable(varId);
	}

	@Override
	public boolean supportsDisconnectedEvaluation() {
		return true;
	}

	@Override
	public String toString() {
		return "IntegerVarCondition [varId=" + varId + ", value=" + value
				+ ", operator=" + operator + "]";
	}

}
