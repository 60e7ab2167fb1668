package com.milaren.visual;

/**
 * This interface should be implemented by classes expecting to be notified
 * when a VisualNode changes.  It could be for instance a variable name or a VRML node.
 */
public interface VisualChangeListener {
    /**
     * Receives the name of the changed node or variable.
     */
    void valuechanged(String node);
}
