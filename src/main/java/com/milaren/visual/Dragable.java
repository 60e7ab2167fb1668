package com.milaren.visual;

/**
 * This interface should be implemented by core objects needing to react to 
 * mouse drags events.
 * 
 */
public interface Dragable {
    /** A property of one of the VisualNode changed due to a drag. */
    void translation(float[] delta);
    /**
     * Called when a drag changes the rotation of one of the VisualNodes.
     */
    void rotation(float[] value);
}
