/*
 * Applies a Feature value to every ready field handle by asking the handle's controller for the
 * matching VisualFeature and setting it on the handle's node. It acts only if all handles passed
 * checkHandle when the effect was built.
 */
package com.milaren.visual.state.effect;

import com.milaren.core.api.StateValue;
import com.milaren.core.proto.Feature;
import com.milaren.visual.VisualFeature;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.VisualNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppearanceEffect extends VisualEffect {

	private final static Logger	logger	= LoggerFactory.getLogger(AppearanceEffect.class.getName());

	public AppearanceEffect(VisualHandle[] handles) {
		super(handles);
	}

	/**
	 * ensures that the handle is 'isField'
	 */
	@Override
	protected boolean checkHandle(VisualHandle handle) {
		// Called from the VisualEffect constructor, so this override must not rely on instance
		// fields of this class.
		if (!super.checkHandle(handle))
			return false;
		if (!handle.isField()) {
			logger.error("the handle of a feature MUST be a 'field' : {}", this);
			return false;
		}
		return true;
	}


	@Override
	
	public boolean processChange(StateValue value) {
		if (!ready) {
			logger.warn("VISUAL HANDLE NOT READY on {}", this);
			return true;
		}
		// The value must be a Feature or this cast throws; AppearanceVar reports feature as its
		// fixed value type.
		Feature feature = (Feature) value;
		updateHandles(feature);
		return true;
	}

	private void updateHandles(Feature feature) {
		for (VisualHandle handle : getHandles()) {
			if (handle.isReady()) {
				VisualNode visualNode = handle.getNode();
				String owner = "AppearanceEffect.processChange.updateHandles with feature " + feature.getID();
				VisualFeature vFeature = handle.getController().getVisualFeature(feature,
						handle.getField().getName(), owner);
				visualNode.setFeature(vFeature);
			}
		}
	}
	
}
