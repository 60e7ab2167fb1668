package com.milaren.core.state;

import com.milaren.util.Selectable;

/**
 * within a state, RuleSystems are managed via RuleSystemHandle. These wrap objects of RuleSystem.
 * 
 */
public interface RuleSystemHandle extends Selectable {

    /**
     * Each handle in RuleSystemFactory returns one of the ConstraintSetData RULE_* constants.
     */
    public int getRuleType();

    /**
     * Returns the rule system
     * 
     * @return the rule system
     */
    public RuleSystem getRuleSystem();

    public boolean isReference();
}
