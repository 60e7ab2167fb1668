/*
 * Scales each ready transform handle by the state value, per axis as weighted by a filter vector
 * fixed at construction. Both the constructor and processChange replace zero or negative inputs
 * with 1E-6 instead of passing them to the nodes.
 */
package com.milaren.visual.state.effect;

import com.milaren.core.api.StateValue;
import com.milaren.core.state.value.StateValueUtils;
import com.milaren.util.geometry.Vector3f;
import com.milaren.visual.TransformNode;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.VisualNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * scales the transform nodes of the handles by the value of the variable,
 * per axis as given by the scale filter
 *
 */
public class ScaleEffect extends VisualEffect {

	private static final Logger	logger	= LoggerFactory.getLogger(ScaleEffect.class.getName());

	// per-axis factors; a zero component leaves that axis unscaled
	private final Vector3f scaleFilter;

	public ScaleEffect(VisualHandle[] handles, Vector3f vector) {
		super(handles);

		if (vector != null) {
			Vector3f newScale = new Vector3f(vector);

			// Each negative component alone becomes 1E-6 and the others keep their values, so (-1,
			// 0, 2) becomes (1E-6, 0, 2) and its zero axis stays unscaled.
			if ((vector.x < 0f) || (vector.y < 0f) || (vector.z < 0f)) {
				if (newScale.x < 0) {
					newScale.x = 1E-6f;
				}
				if (newScale.y < 0) {
					newScale.y = 1E-6f;
				}
				if (newScale.z < 0) {
					newScale.z = 1E-6f;
				}
				for (VisualHandle handle : handles) {
					logger.warn(
							"The scale of the node='{}' pointed to by the handle='{}' is less than zero ({}). Interpreted as {}",
							handle.getNode().nodeInfo(), handle.getID(), vector, newScale);
				}
				vector = newScale;
			} // end of negative components
			else {
				// Only an all-zero filter is replaced, by 1E-6 on every axis; a partly zero filter
				// keeps its zeros, which scaleVector treats as unscaled axes.
				if ((vector.x == 0f) && (vector.y == 0f) && (vector.z == 0f)) {
					// all are zero
					newScale.x = 1E-6f;
					newScale.y = 1E-6f;
					newScale.z = 1E-6f;
					
					for (VisualHandle handle : handles) {
						logger.debug(
								"The scale of the node='{}' pointed to by the handle='{}' is zero ({}). Interpreted as {}",
								handle.getNode().nodeInfo(), handle.getID(), vector, newScale);
					}
					vector = newScale;
				}
			}
		} // end of vector is provided
		// With no vector given, every axis is scaled by the value.
		scaleFilter = vector != null ? vector : new Vector3f(1,1,1);
	}

	
	@Override
	
	public boolean processChange(StateValue value) {
		float scale = getValueFloat(value);
		// Zero is logged at debug level and negatives at warn level, but both end up as 1E-6.
		if (scale <= 0.0) {
			float newscale = 1E-6f;
			if (scale == 0.0f) {
				logger.debug("A visual scale effect has been set to zero ({}). Interpreted as {}", scale, newscale);
			}
			else {
				logger.warn("A visual scale effect has been set a negative value ({}). Interpreted as {}", scale, newscale);
			}
			scale = newscale;
		}

		Vector3f scaleVec = scaleVector(scale);
		
		// Handles that are not ready are skipped silently; a ready handle whose node is not a
		// TransformNode is logged and skipped, and processChange still returns true.
		for (VisualHandle handle : getHandles()) {
			if (handle.isReady()) {
				VisualNode node = handle.getNode();
				if (!(node instanceof TransformNode)) {
					logger.error("The node='{}' pointed to by the handle='{}' is not a transform", node.nodeInfo(),
							handle.getID());
				}
				else {
					TransformNode tnode = (TransformNode) node;
					tnode.setScale(scaleVec);
				}
			}
		}
		return true;
	}

	
	
	private float getValueFloat(StateValue value) {
		float f = (float) StateValueUtils.getFloat(value);

		if (f < Float.NaN) {
			f = 1f;
		}
		return f;
	}

	
	/*
	 * multiplies each non-zero component of the scale filter by the scale;
	 * zero components stay at 1
	 */
	private Vector3f scaleVector(float scale) {

		// For example, filter (2, 0, 1) and value 3 give (6, 1, 3).
		float x = scaleFilter.x != 0 ? scaleFilter.x * scale : 1f;
		float y = scaleFilter.y != 0 ? scaleFilter.y * scale : 1f;
		float z = scaleFilter.z != 0 ? scaleFilter.z * scale : 1f;

		Vector3f scale3 = new Vector3f(x, y, z);
		
		return scale3;
				
	}
	
}
