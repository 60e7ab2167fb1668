package com.milaren.visual;

import com.milaren.core.system.Connector;

/**
 * Abstraction for connecting to a system.
 * To access the VisualController (and what it implies), first establish a connection.
 */
public abstract class VisualConnector extends Connector {

    /**
     * Creates the {@link VisualController} with the specified reader for
     * loading resources such as images and VRML files.
     * 
     * @param reader
     *            the resource reader
     * @return the {@code VisualController}
     */
    public abstract VisualController getVisualController(VisualReader reader);
    
    /**
     * The VisualProvider for this Visual.
     */
    public abstract VisualProvider getVisualProvider();

    /**
     * configuration option. Returns true if setting took place.
     */
    public abstract boolean setVisualParameter(String key, String value);

}
