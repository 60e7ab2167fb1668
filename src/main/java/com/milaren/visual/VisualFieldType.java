package com.milaren.visual;

/**
 * Marker interface for visual field types.
 */
public interface VisualFieldType {

}
