package com.milaren.visual;

/**
 * Tree-structuring Visual Node.
 * Basic addition is adding and removing of children.
 * Also, this is associated with the possibility to query a node
 * through a path of indexes from the origin GroupingNode.
 */
public interface GroupingNode extends VisualNode {
    int numberOfChildren();

    void removeChild(VisualNode child);

    void addChild(VisualNode child);

    /**
     * An empty path returns this node; each index selects a child one level down.
     */
    VisualNode getChild(int[] ilist) throws Exception;
}
