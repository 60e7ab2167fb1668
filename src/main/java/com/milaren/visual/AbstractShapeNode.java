/*
 * Base for shape nodes that keeps the node type for toString output and declines copying by
 * logging and returning null. The protected FIELD_ constants give subclasses shared field names
 * for appearance, material, geometry, string and texture.
 */
package com.milaren.visual;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractShapeNode implements ShapeNode {
    private static final Logger logger = LoggerFactory.getLogger(AbstractShapeNode.class);

    protected static final String FIELD_APPEARANCE = "appearance";
    protected static final String FIELD_MATERIAL = "material";
    protected static final String FIELD_GEOMETRY = "geometry";
    protected static final String FIELD_STRING = "string";
    protected static final String FIELD_TEXTURE = "texture";
    
    protected final VisualNodeType type;

    protected AbstractShapeNode(VisualNodeType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "ShapeNode: " + type.toString();
    }

    @Override
    public VisualNode copy() {
        logger.info("{} does not support copying", this);
        return null;
    }
}
