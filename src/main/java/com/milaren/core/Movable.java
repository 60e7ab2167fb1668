package com.milaren.core;

import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;

/**
 * A component that can be moved, turned and placed. The boolean results report whether the
 * requested change could be made.
 */
public interface Movable
{
    /**
     * Moves this component by the given offset
     * @param offset Amount to move by [x,y,z]
     * @return true if we could move
     */
    public abstract boolean move(float[] offset);

    /**
     * Attempts to rotate the component by the given angle
     * @param angle Angle to turn by
     * @return true if it could rotate as wanted
     */
    public abstract boolean turn(float[] angle);

    /**
     * Attempts to place the component at the given position, not necessarily exact, but as close as possible
     * @param pos
     * @return True iff we could place the object at the location
     */
    public abstract boolean  place(Vector3f pos);

    /**
     * Attempts to place the component at the given rotation and position, not necessarily exact, but as close as possible
     * @param pos
     * @param rot
     * @return True iff we could place the object at the given location
     */
    public abstract boolean place(Vector3f pos, Rotation rot);

    /**
     * Returns the world position of the object
     * @return World position
     */
    public abstract float[] getWorldPosition();

    /**
     * Turns the component
     * @param w
     */
    public abstract void turn(int w);

    /**
     * Returns true if the object can move
     * @return True iff object can move
     */
    public abstract boolean canMove();

    /*
     *  Unit offsets for use with move.
     */
    public static final float[] MOVEUP    = new float[] { 0, 0.1f, 0 };
    /**
     * Each step is 0.1 along one axis: y is up and down, x is right and left, z is front and back.
     * For example, ten MOVERIGHT steps add about 1.0 to x.
     */
    public static final float[] MOVEDOWN  = new float[] { 0, -0.1f, 0 };
    public static final float[] MOVERIGHT = new float[] { 0.1f, 0, 0 };
    public static final float[] MOVELEFT  = new float[] { -0.1f, 0, 0 };
    public static final float[] MOVEFRONT = new float[] { 0, 0, 0.1f };
    public static final float[] MOVEBACK   = new float[] { 0, 0, -0.1f };

}
