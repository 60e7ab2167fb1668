/*
 * Binds the handle's viewpoint node on request. setViewpoint calls setBind(true) and returns true
 * only if the handle's node exists and is a ViewpointNode; otherwise it does nothing and returns
 * false.
 */
package com.milaren.visual;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds the viewpoint node of a visual handle.
 */
public class ViewpointEffect
{
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.visual.state.effect.VisualEffect");

    private VisualHandle handle = null;

    public ViewpointEffect(VisualHandle handle)
    {
	this.handle = handle;
    }

    public boolean setViewpoint()
    {
	logger.trace("setViewpoint - called on : " + handle);
	if ((handle.getNode() != null)
	    && (handle.getNode() instanceof ViewpointNode))
	{

	    ((ViewpointNode)handle.getNode()).setBind(true);
	    return true;
	}
	return false;
    }
}
