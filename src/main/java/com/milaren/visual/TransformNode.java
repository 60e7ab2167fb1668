package com.milaren.visual;

import com.milaren.util.geometry.CoordSys;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;

/**
 * Grouping node that places its children by translation, rotation about a center, and scale.
 * CommonVisualNodeFactory builds these from a CoordSys; a null CoordSys passes null position,
 * center and rotation.
 */
public interface TransformNode extends GroupingNode {
    
    /**
     * Setter for the translation field of the VRML Transform Node
     */
    void setTranslation(Vector3f translation);

    /**
     * Setter for the rotation field of the VRML Transform Node
     * @param rotation rotation defined as an axis/angle vector
     * @see Rotation
     */
    void setRotation(Rotation rotation);

    /**
     * planar rotation convenience method
     */
    void setRotation(float degrees);

    /**
     * Setter for the rotation center of the TransformNode
     */
    void setCenter(Vector3f center);
    
    /**
     * set the translation, center & rotation fields at once
     */
    void setCoordinates(CoordSys coordinates);
    
    /**
     * Set scale for this transform.
     * @param scale value that multiplies coordinates coming from descendant nodes.
     *        Values must be greater than zero.
     *        Note: VRML spec indicates several implementations support negative values,
     *        although this does not always lead to consistent results.
     */
    void setScale(Vector3f scale);
}
