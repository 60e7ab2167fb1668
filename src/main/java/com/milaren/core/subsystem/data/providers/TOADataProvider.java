package com.milaren.core.subsystem.data.providers;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.state.StateVar;
import com.milaren.core.state.StateVectorImpl;
import com.milaren.core.state.custom.TOAGroupVar;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Finds the TOA group variables ({@link TOAGroupVar}) of a component.
 */
public final class TOADataProvider {

	private TOADataProvider() {
	}

	/**
	 * @return the TOA group variables in the state vector of the component
	 */
	public static Collection<TOAGroupVar> getToaVars(BaseComponent component) {
		return ((StateVectorImpl) component.getStateVector()).getStateVariables().stream()
				.filter(TOADataProvider::isToaVar)
				.map(TOAGroupVar.class::cast)
				.collect(Collectors.toList());
	}

	public static boolean isToaVar(StateVar var) {
		return var instanceof TOAGroupVar;
	}
}
