/*
 * Enumerates four directions, each keyed by a lowercase id that getID and toString both return.
 */
package com.milaren.core.state;

public enum Direction {
    UNKNOWN("not_set"),
    BOTH("both"),
    IN("in"),
    OUT("out");

    private final String id;

    private final String name;


    public String getID(){
        return id;
    }

    public String toString(){
        return id;
    }

    Direction(String _id) {
        this.id = _id;
        this.name = _id;
    }

    /**
     * Matching ignores case, so "OUT" yields OUT; null or unmatched text such as "x" falls through
     * to UNKNOWN.
     */
    public static final Direction parse(String str) {
        for (Direction v : values()) {
            if (v.id.equalsIgnoreCase(str)) {return v;
            }
        }
        return UNKNOWN;
    }

}
