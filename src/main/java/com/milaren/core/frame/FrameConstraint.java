package com.milaren.core.frame;

import com.milaren.core.ComponentState;
import com.milaren.core.state.StateValueSet;
import com.milaren.core.state.StateVar;

/**
 * Represents a frame constraint that should be added to variables.
 * The variables will use this constraint to update them, combined
 * with the roles on the owner component. The role-values do not need
 * to exist but the variable needs to be registered.
 *
 */
public abstract class FrameConstraint<T extends StateVar> {

  private final FrameController frame;
  private final T var;

  public FrameConstraint(FrameController owner, T var) {
    this.frame = owner;
    this.var = var;
    // Registration runs before any subclass constructor body. The variable can therefore see this
    // constraint while subclass fields are still unset.
    addToVar();
  }

  /**
   * Self-registration of the frame-constraint on the variable.
   */
  private void addToVar() {
    // The variable keeps a reference to this constraint from here on, until something removes it.
    var.setFrameConstraint(this);
  }

  protected final T getVar() {
    return var;
  }

  /**
   * Makes it possible for the frame to be connected to the relevant frames,
   * by routing all frame-constraints to the frame when needed
   */
  public void updateFrame(ComponentState curComp) {
    // Will not do anything by default
  }

  /**
   * Will deregister the constraints on all components. This might not be necessary if
   * frames are correctly implement. When a component is removed, the the frame-constraint should also
   * be removed from the variables. It could be a safety in case the frames are not tested enough.
   */
  public void remove() {
    // Will not do anything by default
  }

  /**
   * Filters the given set of legal values down based on the frame
   */
  public abstract void filterLegalValues(StateValueSet values);

}
