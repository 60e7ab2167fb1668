/*
 * ConstraintData of element type ET_CHAIN that also carries the chain's ChainType.
 */
package com.milaren.core.connection.chain;

import com.milaren.core.proto.ConstraintData;
import com.milaren.core.state.StateConstants;

public class ChainData extends ConstraintData {

    private ChainType chaintype;

    public ChainData() {
        super(StateConstants.ElementType.ET_CHAIN);
    }

    public void setChainType(String type) {
        // Accepts the enum constant name in any case, so "mirror" gives MIRROR; an unknown name
        // throws IllegalArgumentException.
        chaintype = ChainType.valueOf(type.toUpperCase());
    }

    public void setChainType(ChainType type) {
        this.chaintype = type;
    }

    public ChainType getChainType() {
        return chaintype;
    }

}
