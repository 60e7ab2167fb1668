/*
 * Select items switch a visual effect on or off by id. createSelectItem resolves the item's handle
 * on a visual source and builds a viewpoint item (type 2) or a color item (type 1). It returns
 * null when the handle, the type or the on color is missing. Color items swap a field feature
 * between an on and an off color; viewpoint items apply a viewpoint only when switched on.
 */
package com.milaren.visual.cursor;

import com.milaren.core.proto.CursorData;
import com.milaren.core.proto.Feature;
import com.milaren.visual.FeatureEffectSetter;
import com.milaren.visual.ViewpointEffect;
import com.milaren.visual.VisualHandle;
import com.milaren.visual.component.VisualSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for select items
 */
public abstract class SelectItem {
  private static final Logger logger = LoggerFactory.getLogger(SelectItem.class);

  private final String id;
  /**
   * Current switch state; a disabled item leaves it unchanged on setOn.
   */
  boolean on = false;
  boolean enabled = true;

  SelectItem(String id) { this.id = id; }

  public final String getID() { return id; }

  public abstract void setOn(boolean flag);

  /** Item for SelectColor type */
  public static class SelectColorItem extends SelectItem {
    private FeatureEffectSetter colorEffect = null;
    private Feature onColor = null;
    private Feature offColor = null;

    public SelectColorItem(String id, FeatureEffectSetter colorEffect, Feature onColor, Feature offColor) {
      super(id);
      this.colorEffect = colorEffect;
      this.onColor = onColor;
      this.offColor = offColor;
      // Either color missing disables the item, so every later setOn returns without touching the
      // effect.
      if ((onColor == null)||(offColor == null))  {
        logger.error("no colors : {}",id);
        enabled = false;
      }
    }

    @Override
    public void setOn(boolean flag) {
      if (!enabled)
        return;
      on = flag;
      if (on)
        colorEffect.setFeature(onColor);
      else
        colorEffect.setFeature(offColor);
    }
  }

  /** Item for SelectViewpoint type */
  private static class SelectViewpointItem extends SelectItem {
    private ViewpointEffect effect = null;
    SelectViewpointItem(String id, VisualHandle handle) {
      super(id);
      effect = new ViewpointEffect(handle);
    }

    @Override
    public void setOn(boolean flag) {
      // Calls with the current state are ignored; switching off only records the state and applies
      // nothing.
      if (flag  == on)
        return;
      if (!enabled)
        return;
      on = flag;
      if (on)
        effect.setViewpoint();
    }
  }

  // Factory methods
  public static SelectItem createSelectItem(VisualSource visual, CursorData.SelectItemData sel) {
    // A handle missing on the visual source yields null before the type is checked.
    VisualHandle handle = visual.getHandle(sel.getHandleID_unscoped(),false);
    if (handle == null)
      return null;
    switch (sel.getItemType()) {
    case 2: // viewpoint change
      return new SelectViewpointItem(sel.id,handle);
    case 1: // color change
      return createSelectItemColor(handle, sel);
    default:
      logger.error("Unhandled itemtype: {}/{}",sel,sel.getItemType());
    }
    return null;
  }

  private static SelectItem createSelectItemColor(VisualHandle handle, CursorData.SelectItemData sel) {
    if (!handle.isField()) {
      logger.error("Handle is not a field '{}'",handle);
      return null;
    }
    // Type 1 data is taken to be SelectColorData; another subclass would fail this cast.
    CursorData.SelectColorData cdata = (CursorData.SelectColorData) sel;
    Feature on = cdata.getOnColor();
    Feature off = cdata.getOffColor();
    // A missing off color becomes a default Feature, so only a missing on color rejects the item.
    if (off == null)
      off = new Feature(); // neutral color
    if (on == null) {
        logger.error("Specified features not found : {}/{}",cdata.oncolorid,cdata.offcolorid);
        return null;
    }

    FeatureEffectSetter colorEffect = new FeatureEffectSetter(handle);
    return new SelectColorItem(sel.id,colorEffect,on,off);
  }
}
