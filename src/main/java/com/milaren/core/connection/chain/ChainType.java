/*
 * Kinds of chain, each with a lower-case text id used by parse.
 */
package com.milaren.core.connection.chain;

public enum ChainType {
    LOGIC,
    SUBVAR,
    MIRROR,
    CONSTANT,
    CONTROL,
    MEASUREMENT,
    PUSHCONTROL("pushcontrol"),
    UNKNOWN
    ;

    private String id;

    ChainType() {
        id = name().toLowerCase();
    }

    ChainType(String id) {
        this.id = id;
    }

    /**
     * Matches ids ignoring case, so "PushControl" gives PUSHCONTROL; no match, including null,
     * gives UNKNOWN.
     */
    public static final ChainType parse(String str) {
        for (ChainType v : values()) {
            if (v.id.equalsIgnoreCase(str)) {
                return v;
            }
        }
        return UNKNOWN;
    }

}
