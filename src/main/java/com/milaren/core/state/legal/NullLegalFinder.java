/*
 * Reports no legal values at all; getFinder returns it for the NONE behavior.
 */
package com.milaren.core.state.legal;

public class NullLegalFinder extends LegalFinder {

	@Override
	public LegalMap legals() {
		return LegalMap.emptyMap();
	}

	@Override
	public LegalMap legals(String ctr) {
		return LegalMap.emptyMap();
	}

	
}
