/*
 * Applies an image as a texture. The value's ID is taken as a path, and the first handle's
 * controller's node factory builds one image node from it. That node is set as the texture of
 * every ready handle whose node is a ShapeNode; other handles are logged and skipped.
 */
package com.milaren.visual.state.effect;

import com.milaren.core.api.StateValue;
import com.milaren.visual.ShapeNode;
import com.milaren.visual.VisualController;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.VisualNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisualTextureEffect extends VisualEffect {
    private static final Logger logger = LoggerFactory.getLogger(VisualTextureEffect.class
            .getName());

    public VisualTextureEffect(VisualHandle[] handles) {
        super(handles);
    }

    @Override
    public boolean processChange(StateValue value) {
        String path = value.getID();
        if (getHandles().length == 0) {
            // if no handles, no use to create a texture throwing it on floor
            return true;
        }
        // The image is created once, so all handles share the same ShapeNode as their texture.
        VisualController controller = getHandles()[0].getController();
        ShapeNode texture = controller.getNodeFactory().createImage(path,
                "VisualTextureEffect.processChange.createNode with path " + path);
        updateHandles(texture);
        return true;
    }

    private void updateHandles(ShapeNode visualNode) {
        for (VisualHandle handle : getHandles()) {
            if (!handle.isReady()) {
                continue;
            }
            VisualNode node = handle.getNode();
            // Field handles fail this check too and are logged, since only shape nodes take a
            // texture.
            if(!(node instanceof ShapeNode)){
                logger.error("The node='{}' pointed to by the handle='{}' is not a shape",
                        node.nodeInfo(), handle.getID());
                continue;
            }
            ((ShapeNode) node).setTexture(visualNode);
        }
    }
}
