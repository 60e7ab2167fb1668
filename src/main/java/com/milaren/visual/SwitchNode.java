/*
 * Grouping node that can make one child active, chosen by its index.
 */
package com.milaren.visual;

public interface SwitchNode extends GroupingNode {

    void switchOn(int which);

}
