/*
 * Holds a line frame's settings: how new components are inserted, whether deleting a component
 * reconnects its neighbours, and the ids of the next, previous and sublink roles. The Builder
 * copies raw strings from a tag, and the private constructor turns the two behaviour strings into
 * enum values.
 */
package com.milaren.core.frame;

import com.milaren.core.proto.ProtoId;
import com.milaren.reader.Tag;

/**
 * Basic data requirements for a line.
 */
public class LineControllerData extends FrameControllerData {

  /**
   * What to do at deletion. Reconnect or do nothing
   */
  public enum DeleteBehaviour {
    DISCONNECT,
    RECONNECT // Reconnect line when removing component
  }

  /**
   * What to do when adding new component
   */
  public enum InsertBehaviour {
    /**
     * The line controller uses NEXT and PREVIOUS to take the role right on the holder, while END
     * and FRONT walk along the next or previous role to the first free one.
     */
    NEXT, PREVIOUS, FRONT, END
  }

  private final DeleteBehaviour deleteBehaviour;
  private final InsertBehaviour insertBehaviour;
  private final String nextRole;
  private final String prevRole;
  private final String sublinkRole;

  private LineControllerData(Builder b) {
    super(FrameControllerData.FrameControllerType.LINE, b.protoId);
    // Upper-casing lets a tag write the value in any case, so "reconnect" becomes RECONNECT; a
    // value that matches no constant makes valueOf throw.
    this.deleteBehaviour = DeleteBehaviour.valueOf(b.deleteBehaviour.toUpperCase());
    this.insertBehaviour = InsertBehaviour.valueOf(b.insertBehaviour.toUpperCase());
    this.nextRole        = b.nextRole;
    this.prevRole        = b.prevRole;
    this.sublinkRole     = b.sublinkRole;
  }

  /**
   * Builder for a line frame.
   */
  public static class Builder implements com.milaren.util.Builder<LineControllerData> {

    private final ProtoId protoId;
    private final String deleteBehaviour;
    private final String insertBehaviour;
    private final String sublinkRole;
    private final String nextRole;
    private final String prevRole;

    public Builder(Tag tag) {
      this.protoId         = new ProtoId.Builder(tag).build();
      this.deleteBehaviour = tag.getParameter("deletebehavior", tag.getParameter("deletebehaviour"));
      this.insertBehaviour = tag.getParameter("insertbehavior", tag.getParameter("insertbehaviour"));
      this.sublinkRole     = tag.getParameter("sublinkrole");
      this.nextRole        = tag.getParameter("nextrole");
      this.prevRole        = tag.getParameter("prevrole");
    }
    @Override
    public LineControllerData build() {
      return new LineControllerData(this);
    }
  }

  public InsertBehaviour getInsertBehaviour() {
    return insertBehaviour;
  }

  public String getNextRole() {
    return nextRole;
  }

  public String getPrevRole() {
    return prevRole;
  }

  /**
   * Only RECONNECT gives true; DISCONNECT gives false.
   */
  public boolean reconnectAtDelete() {
    return deleteBehaviour == DeleteBehaviour.RECONNECT;
  }

  public String getSubLinkRole() {
    return sublinkRole;
  }

}
