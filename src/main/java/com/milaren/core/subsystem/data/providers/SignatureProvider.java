/*
 * Maps each chain or TOA variable of a component to a signature parameter through
 * SignatureParameter.from, keeping the input order and dropping every empty Optional result.
 */
package com.milaren.core.subsystem.data.providers;

import com.milaren.core.api.Component;
import com.milaren.core.connection.chain.ChainData;
import com.milaren.core.state.custom.TOAGroupVar;
import com.milaren.core.subsystem.SignatureParameter;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Turns chains and TOA variables into the signature parameters of a subsystem exchange;
 * items {@link SignatureParameter#from} rejects are left out.
 */
public final class SignatureProvider {

	private SignatureProvider() {
	}

	public static Collection<SignatureParameter> createChainSignature(Component owner, Collection<ChainData> chains) {
		// flatMap over Optional::stream yields zero or one parameter per chain, so an empty input
		// or a set of rejected chains gives an empty list.
		return chains.stream()
				.map(chain -> SignatureParameter.from(owner, chain))
				.flatMap(Optional::stream)
				.collect(Collectors.toList());
	}

	public static Collection<SignatureParameter> createToaSignature(Component owner, Collection<TOAGroupVar> toaVars) {
		return toaVars.stream()
				.map(toaVar -> SignatureParameter.from(owner, toaVar))
				.flatMap(Optional::stream)
				.collect(Collectors.toList());
	}
}
