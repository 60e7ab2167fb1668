package com.milaren.core.state;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper for resolving system-level dotpath
 * references to "referbles" in the IG State etc.
 *
 */
public class StateIDRef {

  private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.StateIDRef");
    /**
     * A dotpath that can be resolved in the component system, aiming at reaching it stepwise.
     */
	private final StateID stateid;
	
	/**
	 * the state we are currently acting in.
	 */
	private StateVector currentState = null;
	
	/**
	 * the last role we tried to get but failed.
	 */
	private String lastRole = null;
	
	public StateIDRef(StateVectorImpl state, String id) {
		// StateID.valueOf returns null for a null id.
		stateid= StateID.valueOf(id);

		currentState=state;
	}

    /**
     * the object part of the referenced id
     * @return 
     */
  public String getObject() {
        return stateid.getObject();

  }

  /**
   * follows the path of the id step by step, starting from the initial state.
   * @param required 
   * @return true if the whole path has been resolved
   */
	public boolean resolveRef(boolean required) {
		
		// Each found state advances the id by one step. The id is not rewound, so a later call
		// resumes from the first unresolved step.
		while (stateid.hasMore()) {
			// currentState must be a StateVectorImpl at every step, or the cast throws.
			StateVector newstate = ((StateVectorImpl) currentState).findRefered(stateid.getCurrent(),required);
            if (newstate==null) {
                if (required)
                    logger.error("no referer found : {}",stateid.getCurrent());
                // On failure currentState stays at the last state reached, and the failing step is
                // kept for getErrorRole().
                lastRole = stateid.getCurrent();
                return false;
            }
            else {
                currentState = newstate;
                stateid.advance();
            }
        }
		return true;
	}
	
	public String getErrorRole() {
		return this.lastRole;
	}
    
    public StateVectorImpl getCurrentState() {
        return (StateVectorImpl)currentState;
    }    
	
	public String toString() {
		return stateid.toString();
	}
	
}
