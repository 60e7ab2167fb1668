/*
 * Swaps a child node under each handle's grouping node. The state value's ID is read as a file
 * through the first handle's controller and turned into a node. That node is attached to every
 * ready handle after the node from the previous call is removed. currentNode carries that previous
 * node between calls, and StateValue.NONE removes it without adding a new one.
 */
package com.milaren.visual.state.effect;

import com.milaren.core.api.StateValue;
import com.milaren.util.debug.DebugController;
import com.milaren.visual.GroupingNode;
import com.milaren.visual.VisualController;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.VisualNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisualNodeEffect extends VisualEffect {
	private static final Logger logger = LoggerFactory.getLogger(VisualNodeEffect.class .getName());

	public VisualNodeEffect(VisualHandle[] handles) {
		super(handles);
	}

	/**
	 * The node attached by the last update; the same instance is added under every ready handle.
	 */
	private VisualNode currentNode = null;

	private boolean processNone() {
		updateHandles(null);
		return true;
	}

	@Override
	public boolean processChange(StateValue value) {
        if (value == StateValue.NONE) {
            return processNone();
        }
		if (getHandles().length == 0) {
			logger.trace(DebugController.TEST, "no handles available : {}", this);
			return true;
		}
		VisualNode newnode = null;
        String filename = value.getID();
		newnode = createNode(filename);
		// Returning false reports a failed load; the node attached earlier stays in place and
		// currentNode is unchanged.
		if (newnode == null) {
			return false;
		}
		updateHandles(newnode);
		return true;
	}
	private VisualNode createNode(String filename) {
        VisualController controller = getHandles()[0].getController();
		String fileContent = controller.readStringFromFile(filename);
        VisualNode newnode = controller.createNode(fileContent,
				"VisualNodeEffect.processChange.createNode with " + filename);
		return newnode;
	}
	private void updateHandles(VisualNode newNode) {
		for (VisualHandle handle : getHandles()) {
			if (handle.isReady()) {
				// The cast requires each ready handle's node to be a GroupingNode, or a
				// ClassCastException is thrown.
				if (currentNode != null) {
					((GroupingNode) handle.getNode()).removeChild(currentNode);
				}
				if (newNode != null) {
					((GroupingNode) handle.getNode()).addChild(newNode);
				}
			}
		}
		// Set after the loop so that every handle removes the same old node before the new one is
		// added.
		currentNode = newNode;
	}
}
