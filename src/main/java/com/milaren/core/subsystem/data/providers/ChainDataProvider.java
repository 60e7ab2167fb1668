package com.milaren.core.subsystem.data.providers;

import com.milaren.core.api.Component;
import com.milaren.core.api.Role;
import com.milaren.core.connection.chain.ChainData;
import com.milaren.core.connection.chain.ChainType;
import com.milaren.core.state.Direction;
import com.milaren.core.state.RoleVar;
import com.milaren.core.state.StateVar;
import com.milaren.core.subsystem.SubSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Reads the chains modelled on the subsystem role of a subsystem owner.
 */
public final class ChainDataProvider {

	private ChainDataProvider() {
	}

	/**
	 * @return the chains of the subsystem role; they make up the chain part of the signature
	 */
	public static Collection<ChainData> getOutputChains(SubSystem subsystem) {
		Role role = subsystem.getRole();
		if (role == null)
			return Collections.emptyList();
		return ((RoleVar) role).getData().getChains();
	}

	/**
	 * @return the owner's variables the outgoing (direction OUT) mirror chains read from
	 */
	public static Collection<StateVar> getChainSources(SubSystem subsystem) {
		Component owner = subsystem.getOwner();
		Collection<StateVar> sources = new ArrayList<>();
		for (ChainData chain : getOutputChains(subsystem)) {
			if (chain.getChainType() != ChainType.MIRROR || chain.getDirection() != Direction.OUT)
				continue;
			if (owner.getStateVector().existVar(chain.refvar))
				sources.add(owner.getStateVector().getVar(chain.refvar));
		}
		return sources;
	}
}
