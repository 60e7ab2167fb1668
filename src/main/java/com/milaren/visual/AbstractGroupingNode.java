/*
 * Provides the shared base for grouping nodes. Add and remove requests are dropped when the child
 * has no underlying node; otherwise they are passed to the subclass hooks. Path lookup takes an
 * array of child indexes and resolves the first index through the subclass's single-index
 * getChild. It then recurses into that child with the remaining indexes, releasing each
 * intermediate child once its descendant is obtained. Copying is not supported and returns null.
 */
package com.milaren.visual;

import com.milaren.util.debug.DebugController;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractGroupingNode implements GroupingNode {
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.visual.AbstractGroupingNode");
    
    protected final VisualNodeType type;

    public AbstractGroupingNode(VisualNodeType nodeType) {
        this.type = nodeType;
    }

    @Override
    public String toString() {
        return "GroupingNode: " + type.toString();
    }

    @Override
    public final void removeChild(VisualNode child) {
        if (child.getNode() == null)
            return;
        removeVisualChild(child);
    }

    protected abstract void removeVisualChild(VisualNode child);

    @Override
    public void addChild(VisualNode child) {
        if (child.getNode() == null)
            return;
        addVisualChild(child);
    }

    protected abstract void addVisualChild(VisualNode child);
    
    protected abstract VisualNode getChild(int index);

    @Override
    public VisualNode getChild(int[] ilist) throws Exception {
        int length = ilist.length;
        if (length == 0) {
            logger.trace(DebugController.MARK, "Called with empty list - done");
            return this;
        }
        int numberOfChildren = numberOfChildren();
        logger.trace(DebugController.MARK, "called with struct : {}", Arrays.toString(ilist));
        logger.trace(DebugController.MARK, "This has {}", numberOfChildren);
        if (numberOfChildren < ilist[0] + 1) {
            logger.error("Invalid child number. Node=" + this + ", #children=" + numberOfChildren + ", ilist=" + Arrays.toString(ilist));
            return null;
        }

        VisualNode child = getChild(ilist[0]);
        if (length == 1)
            // last index in the path: the direct child is the target
            return child;
        
        // The intermediate child must be a GroupingNode or this cast throws ClassCastException. It
        // is released after the recursive lookup because only the grandchild is handed back to the
        // caller.
        VisualNode grandChild = ((GroupingNode) child).getChild(Arrays.copyOfRange(ilist, 1, length));
        child.release();
        return grandChild;
    }

    @Override
    public VisualNode copy() {
        logger.info("{} does not support copying", this);
        return null;
    }
}
