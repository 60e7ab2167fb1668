package com.milaren.core.frame.rack;

import java.util.Objects;

/**
 * Mutable size in rack slots: width is the number of columns, height the number of rows.
 */
public class Rectangle {

    private int width;
    private int height;

    Rectangle(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static Rectangle of(int width, int height) {
        return new Rectangle(width, height);
    }

    /**
     * @return a new mutable copy of the given rectangle
     */
    public static Rectangle of(Rectangle r) {
        return new Rectangle(r.width(), r.height());
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * @return the width for {@link Axis#X}, the height for {@link Axis#Y}
     */
    public int get(Axis axis) {
        return axis == Axis.X ? width() : height();
    }

    public void set(Axis axis, int value) {
        if (axis == Axis.X) {
            setWidth(value);
        } else {
            setHeight(value);
        }
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Rectangle)) {
            return false;
        }
        Rectangle other = (Rectangle) obj;
        return width() == other.width() && height() == other.height();
    }

    @Override
    public int hashCode() {
        return Objects.hash(width(), height());
    }

    @Override
    public String toString() {
        return "[" + width() + " x " + height() + "]";
    }

    /**
     * A rectangle whose size cannot be changed.
     */
    public static class ImmutableRectangle extends Rectangle {

        public ImmutableRectangle(int width, int height) {
            super(width, height);
        }

        @Override
        public void setWidth(int width) {
            throw new UnsupportedOperationException("immutable rectangle");
        }

        @Override
        public void setHeight(int height) {
            throw new UnsupportedOperationException("immutable rectangle");
        }
    }
}
