package com.milaren.visual;

import com.milaren.util.geometry.CoordSys;

/**
 * Class that centralizes creation code that is duplicated in all implementations.
 */
public abstract class CommonVisualNodeFactory implements VisualNodeFactory {
    
    @Override
    public TransformNode createTransform(CoordSys coord, String owner) {
        // A null coordinate system passes null position, center and rotation, leaving the defaults
        // to the four-argument overload.
        if (coord == null) {
            return createTransform(null, null, null, owner);    
        }
        return createTransform(coord.getPosition(), coord.getCenter(), coord.getRotation(), owner);
    }
    
}
