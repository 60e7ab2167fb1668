package com.milaren.visual;

/**
 * visual Node corresponding to a VRML shape
 * a shape is made of an appearance and a geometry
 */
public interface ShapeNode extends VisualNode {
    
    /**
     * Appearance, geometry and texture are themselves ShapeNodes, set into this shape.
     */
    void setAppearance(ShapeNode appearance);
    ShapeNode getAppearance();
    
    void setGeometry(ShapeNode geometry);

    void setTexture(ShapeNode texture);
    void setText(String value);
}
