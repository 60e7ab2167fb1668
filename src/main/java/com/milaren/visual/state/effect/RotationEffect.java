/*
 * Turns each ready transform handle to an angle proportional to the state value, about an axis
 * fixed at construction. One Rotation object is kept, and its angle is overwritten on each change
 * before it is passed to every node.
 */
package com.milaren.visual.state.effect;

import com.milaren.core.api.StateValue;
import com.milaren.core.state.value.StateValueUtils;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;
import com.milaren.visual.TransformNode;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.VisualNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RotationEffect extends VisualEffect {

	private static final Logger	logger	= LoggerFactory.getLogger(RotationEffect.class.getName());

	
	private final float 					scale;
	private final Rotation				rotation;

	
	public RotationEffect(VisualHandle[] handles, Vector3f axis, float scale) {
		super(handles);
		this.scale = scale;
		// A null axis falls back to the no-argument Rotation; otherwise the axis is stored with a
		// zero angle until the first change.
		this.rotation = axis != null ? new Rotation(axis.x, axis.y, axis.z, 0) : new Rotation();
	}

	@Override
	
	public boolean processChange(StateValue value) {
		float floatValue = (float) StateValueUtils.getFloat(value);
		
		// For example, scale 0.5 and value 90 give an angle of 45.
		float angle = scale * floatValue;
		rotation.angle = angle;
		
		for (VisualHandle handle : getHandles()) {
			if (handle.isReady()) {
				VisualNode node = handle.getNode();
				if (!(node instanceof TransformNode)) {
					logger.error("The node='{}' pointed to by the handle='{}' is not a transform", node.nodeInfo(),
							handle.getID());
				}
				else {
					TransformNode tnode = (TransformNode) node;
					tnode.setRotation(rotation);
				}
			}
		}
		return true;
	}

}
