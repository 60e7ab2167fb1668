/*
 * Fails completion while the world component's configuration-name variable still has its initial
 * status, and adds a message showing the current default value. The variable name can be
 * overridden from a constant in init.
 */
package com.milaren.customerSpecific.gis;

import com.milaren.core.complete.CompleterSkeleton;
import com.milaren.core.state.BaseVar;
import com.milaren.core.state.ValueStatus;

public class ABBCompleteConfigName extends CompleterSkeleton {

	public static final String DATA_VAR_CONFIGNAME = "var_configname";
	
	private String VAR_CONFIGNAME = "GIS_DESCRIPTION";
	
	public static final String MSG_1 = "The name of the configuration is the default value, [$1], it must be set by the user";

	@Override
    protected void init() {
    	VAR_CONFIGNAME = getConstantValue(DATA_VAR_CONFIGNAME, VAR_CONFIGNAME);
    }
	
	@Override
	public boolean isComplete() {
		return checkConfigurationName();
	}

	@Override
	public boolean isCompleteSupported() {
		return true;
	}

	private boolean checkConfigurationName() {
		boolean flag = true;
		BaseVar var = getConfiguration().getWorldComponent().getStateVector().getVar(VAR_CONFIGNAME);
		// A status of INIT is taken to mean the user never set the name, and any other status
		// passes.
		flag = var.getValueStatus() != ValueStatus.INIT;
		if ( !flag ) {
			addMessage("1", new String[]{ var.getValue().getID() }, MSG_1);
		}
		return flag;
	}
	
}
