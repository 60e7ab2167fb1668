package com.milaren.core.state.logic;

import com.milaren.core.api.StateHolder;
import com.milaren.core.proto.ConstraintSetData;
import com.milaren.core.proto.LogicData;
import com.milaren.core.state.CommonRuleSystem;
import com.milaren.core.state.RuleSystem;
import com.milaren.core.state.RuleSystemHandle;
import com.milaren.core.state.StateVectorRules;
import com.milaren.util.concurrent.LaunderThrowable;
import com.milaren.util.debug.DebugController;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of a logic rule system that is created asynchronously and
 * initializes it on first access.
 */
public class LogicRuleSystemHandle implements RuleSystemHandle {
  private final static Logger logger = LoggerFactory
                                                    .getLogger("com.milaren.core.state.logic.LogicRuleSystemHandle");

  private final ConstraintSetData data;
  private Future<? extends RuleSystem> ruleSystemFuture;

  private RuleSystem ruleSystem = null;

  private final StateHolder holder;

  /**
   * The rule system future may still be running. Resolution is deferred to getRuleSystem.
   */
  public LogicRuleSystemHandle(final StateVectorRules state,
      final LogicData data, final Future<? extends RuleSystem> ruleSystem) {
    this.holder = state.getHolder();
    this.data = data;
    this.ruleSystemFuture = ruleSystem;
  }

  /**
   * Gets the id of the ConstraintSet.
   */
  @Override
  public String getID() {
    return data.getID();
  }

  /**
   * Gets the name of the ConstraintSet.
   *
   * @category api
   */
  @Override
  public String getName() {
    return data.getName();
  }

  /**
   * Gets the description of the ConstraintSet.
   *
   */
  @Override
  public String getDescription() {
    return data.getDescription();
  }

  /**
   * Whether the ConstraintSet is marked as a reference.
   *
   */
  @Override
  public boolean isReference() {
    return data.isReference();
  }

  /**
   * Gets the id of the type of the constraintset.
   *
   */
  @Override
  public int getRuleType() {
    return data.getRuleType();
  }

  /**
   * Returns the rule system, waiting for it to be created and initializing
   * it on first access. Returns null if interrupted or if creation failed.
   *
   * @category api
   */
  @Override
  public RuleSystem getRuleSystem() {
    // After the first success the cached system is returned, so init runs at most once per
    // successful resolution.
    if (this.ruleSystem != null) {
      return this.ruleSystem;
    }
    // Only logs. The get below still blocks until the future completes.
    if (!ruleSystemFuture.isDone()) {
      logger.debug(DebugController.DEV,"Not ready yet on: {}",this.holder.getID());
    }
    try {
      // The cast assumes the future yields a CommonRuleSystem; any other RuleSystem throws
      // ClassCastException.
      this.ruleSystem = this.ruleSystemFuture.get();
      ((CommonRuleSystem)this.ruleSystem).init();
      return this.ruleSystem;
    } catch (InterruptedException e) {
      // Restores the interrupt flag for callers. Nothing is cached, so a later call waits again.
      Thread.currentThread().interrupt();
      return null;
    } catch (ExecutionException e) {
      // The future keeps its failure, so every later call hits the same ExecutionException, logs
      // it again and returns null.
      logger.error("Problem obtaining logic rulesystem : "+this.data.getID(),
          LaunderThrowable.launderThrowable(e.getCause()));
    }
    return null;
  }

  private void initRuleSystem() {
  }

  public Future<? extends RuleSystem> getFuture() {
    return ruleSystemFuture;
  }

}
