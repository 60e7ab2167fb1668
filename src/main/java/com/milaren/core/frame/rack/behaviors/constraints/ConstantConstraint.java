/*
 * Pins a named variable of each component to a preferred value through the variable's constant
 * constraint, and clears it with null on unestablish. Variables are found through the static
 * RackController.getVar, so no controller is kept and setRackController does nothing.
 */
package com.milaren.core.frame.rack.behaviors.constraints;

import com.milaren.core.ComponentState;
import com.milaren.core.frame.rack.RackController;
import com.milaren.core.state.StateVar;

public class ConstantConstraint implements IConstraint {
	private String value;
	private String varId;
	
	public ConstantConstraint(String var, String preferedValue) {
		this.varId = var;
		this.value = preferedValue;
	}
	
	@Override
	public void establish(ComponentState comp) {
		StateVar var = RackController.getVar(comp, varId);
		
		// A missing variable is only reported to standard output here; unestablish ignores it
		// silently.
		if (var == null) {
			System.out.println("ERROR - Could not find var: " + varId);
		} else {
			var.setConstantConstraint(value);
		}
	}

	@Override
	public void unestablish(ComponentState comp) {
		StateVar var = RackController.getVar(comp, varId);
		
		if (var != null) {
			var.setConstantConstraint(null);
		}
	}

	@Override
	public void setRackController(RackController ctr) {
		/* empty */
	}

	@Override
	public String toString() {
		return "ConstantConstraint [value=" + value + ", varId=" + varId + "]";
	}
}
