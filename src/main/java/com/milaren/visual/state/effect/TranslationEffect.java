/*
 * Moves each ready transform handle along a direction fixed at construction, by a distance equal
 * to the state value. The position is computed once per change from the direction scaled by the
 * value and is set on every node.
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

public class TranslationEffect extends VisualEffect {

	private static final Logger	logger	= LoggerFactory.getLogger(TranslationEffect.class.getName());

	private final static Vector3f DEFAULT_DIRECTION = new Vector3f(1.0f, 0f, 0f);

	// direction vector
	private final Vector3f direction;

	public TranslationEffect(VisualHandle[] handles, Vector3f vector) {
		super(handles);
		// A missing vector is logged as an error and replaced by the shared unit x direction, so
		// translation then runs along x.
		if (vector == null) {
			logger.error(
					"<init> - Translation-effect created with no 'vector' on '{}'. Setting default direction to '{}'",
					this, DEFAULT_DIRECTION);
			direction = DEFAULT_DIRECTION;
		}
		else
			direction = vector;
	}


	@Override
	
	public boolean processChange(StateValue value) {
		float floatValue = (float) StateValueUtils.getFloat(value);
		// For example, the default direction (1, 0, 0) with value 2.5 gives a translation of (2.5,
		// 0, 0).
		Vector3f currentPosition = direction.scale(floatValue);
		
		for (VisualHandle handle : getHandles()) {
			if (handle.isReady()) {
				VisualNode node = handle.getNode();
				if (!(node instanceof TransformNode)) {
					logger.error("The node='{}' pointed to by the handle='{}' is not a transform", node.nodeInfo(),
							handle.getID());
				}
				else {
					TransformNode tnode = (TransformNode) node;
					tnode.setTranslation(currentPosition);
				}
			}
		}
		return true;
	}


}
