package com.milaren.core.frame;

import com.milaren.core.proto.ProtoId;
import com.milaren.core.proto.StateData;
import com.milaren.core.state.StateConstants;

/**
 * Base data-def class for all frame controllers.
 * It will only require a unique ID
 */
public class FrameControllerData extends StateData {

  private final FrameControllerType frametype;

  /**
   * The types of frames that can be defined.
   */
  public enum FrameControllerType {
    TUBE,
    LINE,
    RACK,
    SUBSYSTEM
  }

  public FrameControllerData(FrameControllerType frametype, ProtoId protoId) {
    // Data for every frame type is tagged as a frame element, whatever the controller type.
    super(protoId, StateConstants.ElementType.ET_FRAME);
    this.frametype = frametype;
  }

  public FrameControllerType getFrameType() {
    return frametype;
  }

}
