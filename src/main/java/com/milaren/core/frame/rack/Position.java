package com.milaren.core.frame.rack;

import java.util.Objects;

/**
 * Immutable coordinate of a slot in a rack: x is the column and y the row,
 * both 1-based. Values outside the rack are allowed.
 */
public final class Position {

    public final int x;
    public final int y;

    private Position(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static Position of(int x, int y) {
        return new Position(x, y);
    }

    public static Position of(Position p) {
        return new Position(p.x, p.y);
    }

    /**
     * @return the column for {@link Axis#X}, the row for {@link Axis#Y}
     */
    public int get(Axis axis) {
        return axis == Axis.X ? x : y;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Position)) {
            return false;
        }
        Position other = (Position) obj;
        return x == other.x && y == other.y;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, y);
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
