/*
 * Field that belongs to no real node and drops any value passed to setValue.
 */
package com.milaren.visual.invisible;

import com.milaren.visual.VisualField;
import com.milaren.visual.VisualNode;

/** Used in case of "nodeless" viz. */
public class InvisibleField extends VisualField {

  InvisibleField(VisualNode node, String fieldName) {
    super(node, fieldName);
  }

  @Override
  public void setValue(Object node) {
  }
}
