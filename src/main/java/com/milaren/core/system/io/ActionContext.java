/*
 * Gives an action a single component and a list of components.
 */
package com.milaren.core.system.io;

import com.milaren.core.api.BaseComponent;

import java.util.List;

public interface ActionContext {
	
	List<? extends BaseComponent> getComponentList();
	
	BaseComponent getComponent();
	
}
