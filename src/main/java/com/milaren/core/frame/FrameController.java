package com.milaren.core.frame;

import com.milaren.core.proto.ConstraintSetData;
import com.milaren.core.state.Constraint;
import com.milaren.core.state.RuleSystem;
import com.milaren.core.state.RuleSystemHandle;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface for the different classes that controls frames.
 * They can operate on a frame-component. Each frame controller
 * has a frame-controller-id/name that is referencable from the
 * web, so that input can be filtered more easily.
 * These id's also works as filters for connections, so that a
 * line can be created using 'line1', and a rack using 'rack2'.
 * The id can automatically be generated, but it should be possible
 * to change it in the %input-file.
 */
public abstract class FrameController implements RuleSystemHandle, RuleSystem {

  private static final Logger logger = LoggerFactory.getLogger(FrameController.class);

  public abstract FrameControllerData.FrameControllerType getFrameType();

  /**
   * Requests the controller to update the component that it is putted on.
   * This is necessary to make sure that values are up-do-date etc.
   */
  public abstract void updateFrameComponent();

  /** The frame state should be evaluated after that all components are put in place.
   * Will return true when all fields have validated and the state can be created.
   * @return True if evaluated, else false
   */
  @Override
  public abstract boolean finish();

  /**
   * Will be called when the frame is removed, to allow for internal clean up
   */
  public void cleanUp() {
    // This will by default do nothing
  }

  @Override
  public abstract String getID();

  @Override
  public String getName() {
    // Name and description both fall back to the ID, so overriding getID changes all three.
    return getID();
  }

  @Override
  public String getDescription() {
    return getID();
  }

  @Override
  public String getRuleSubtype() {
    // The subtype is the enum constant name, for example "LINE" for a line controller.
    return getFrameType().toString();
  }

  /**
   * Returns null. There's no constraint with the specified ID
   */
  @Override
  public Constraint getConstraint(String id) {
    // Returns null for every id, so callers must check the result before use.
    logger.error("Unimplemented method. Not expected to be used for Frames");
    return null;
  }

  /**
   * Returns an empty set. Frames has no constraints
   */
  @Override
  public Collection<Constraint> constraints() {
    // This is the shared immutable empty set, so callers must not add to it.
    return Collections.EMPTY_SET;
  }

  /**
   * Should do nothing. Frames doesn't use the reset method
   */
  @Override
  public void reset() {
    return;
  }

  /**
   * Not relevant for Frames
   */
  @Override
  public boolean isIllegal() {
    return false;
  }

  /**
   * Not relevant for Frames
   */
  @Override
  public boolean isInvalid() {
    return false;
  }

  /**
   * Part of the rule system, but this isn't a true Constraint nor a Rule.
   * Will return true to avoid clashing.
   */
  @Override
  public boolean isEnabled() {
    // Always reported as enabled. setEnabled ignores its flag, so this cannot change.
    return true;
  }

  /**
   * Not relevant for Frames
   */
  @Override
  public void setEnabled(boolean flag) {
    return;
  }

  /**
   * The categorization of the rule-system. Frames does not
   * have the normal states of rule systems so there isn't
   * so much reason to add it to the logic except if it is
   * desired to be explicit in debugging.
   */
  @Override
  public int getRuleType() {
    // Marks this rule system as a frame for callers that branch on the rule type.
    return ConstraintSetData.RULE_FRAME;
  }

  /**
   * Will by default return itself.
   */
  @Override
  public RuleSystem getRuleSystem() {
    // A frame is both the handle and the rule system it hands out.
    return this;
  }

  /**
   * Frames are never references.
   */
  @Override
  public boolean isReference() {
    return false;
  }

  @Override
  public String getNativeSaveInfo() {
    // Fallback text built from toString(). LineController replaces it with its roles and
    // components.
    return "No info available from " + this;
  }

  @Override
  public List<List<String>> getDebugStateInfo() {
    // One row with one cell, matching the single entry given by the format string.
    return Arrays.asList(Arrays.asList("No info available from " + this));
  }

  @Override
  public String getDebugStateFormatString() {
    return "No info available from " + this;
  }

}
