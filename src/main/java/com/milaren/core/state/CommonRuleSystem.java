package com.milaren.core.state;

import com.milaren.core.proto.ConstraintData;
import com.milaren.core.proto.ConstraintSetData;
import com.milaren.core.state.calculation.CalculationConstraint;
import com.milaren.util.debug.DebugController;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CommonRuleSystem contains the methods which are common for all ruleSystems.
 */
public abstract class CommonRuleSystem implements RuleSystem
{
	private static final Logger logger = LoggerFactory.getLogger(CommonRuleSystem.class.getName());
	
	
	/** Reference to the vector where rulesystem lives */
	private StateVector state;
	
	/** The data object used to create the ruleSystem */
	private ConstraintSetData data;
	
	/** The ruleSystem cache used to hold constraints */
	private Map<String, Constraint> cache = new HashMap<String, Constraint>();
	
	private boolean enabled = true;
	
	private boolean disabledInitially = false;

	/** Marks the constraint set as disabled initially */
	public void disableInitially()
	{
		disabledInitially = true;
	}

	/** Checks for whether the ruleSystem has been disabled initially */
	protected final boolean isDisabledInitially()
	{
		return disabledInitially;
	}

	/**
	 * Constructs the ruleSystem basics. The enabled state is taken from the data object.
	 */
	protected CommonRuleSystem(ConstraintSetData data, StateVector state)
	{
		this.data = data;
		this.state = state;
		// Both flags come from the same data value and start as opposites. disableInitially later
		// only sets the flag and leaves enabled as is.
		enabled = data.isEnabledInitially();
		disabledInitially = !data.isEnabledInitially();
	}
	
	@Override 
	public String getRuleSubtype()
	{
		return ConstraintSetData.ruleType(getRuleType());
	}

	public void cleanUp()
	{
		// After this, data and cache are null. getID, toString and getConstraint must not be
		// called any more.
		state = null;
		data = null;

		// clean cache
		if (cache != null)
		{
			cache.clear();
			cache = null;
		}
	}

	/** Returns the reference to the vector which this ruleSystem is responsible for. */
	public final StateVector getState()
	{
		return state;
	}

	/**
	 * Returns the underlying data-object to this ruleSystem - which is the CONSTRAINTSET. It is not advisable to
	 * change anything inside the data object after init
	 */
	protected final ConstraintSetData getData()
	{
		return data;
	}

	/** Override to initialize the ruleSystem */
	public void init()
	{
	}

	/** Creates a constraint from the indicated Constraintdata */
	protected abstract Constraint createConstraint(ConstraintData data) throws Exception;

	/** Asks the state vector to defer the finish of this ruleSystem */
	protected final void deferFinish()
	{
		((StateVectorRules) getState()).deferFinish(this);
	}

	/**
	 * Overridden in RuleSystems that can be illegal.
	 */
	@Override
	public boolean isIllegal()
	{
		return false;
	}

	/**
	 * Overridden in RuleSystems that can be invalid.
	 */
	@Override
	public boolean isInvalid()
	{
		return false;
	}
	
	@Override
	public final boolean isEnabled()
	{
		return enabled;
	}
	
	/**
	 * sets whether this rule system should be enabled. When the system goes from disabled to enabled, reenabled() is
	 * called.
	 */
	@Override
	public final void setEnabled(boolean flag)
	{
		// Repeated calls with the same flag do nothing. reenabled runs only on a
		// disabled-to-enabled change, and disabling has no hook.
		if (isEnabled() == flag)
			return;
		enabled = flag;
		if (!enabled)
			return;
		reenabled();
	}
	
	/** Will run every time rule system is re-enabled */
	protected abstract void reenabled();
	
	@Override
	public boolean finish()
	{
		logger.trace(DebugController.MARK, "not implemented");
		return true;
	}

	/** Returns the id of this ruleSystem */
	@Override
	public final String getID()
	{
		return data.getID();
	}

	/** Returns the name of this ruleSystem */
	@Override
	public final String getName()
	{
		return data.getName();
	}
	
	/**
	 * returns the description of this ruleSystem
	 */
	@Override
	public final String getDescription()
	{
		return data.getDescription();
	}

	/** comprises holder and id */
	@Override
	public String toString()
	{
		return state.getHolder().getID() + ':' + getID();
	}

	/* CONSTRAINT FIND METHODS & TRACE */

	/**
	 * Returns a unique constraint from the indicated ID. Searches the constraint cache and the data model, so it is
	 * not good to use this method very often. Returns null if not found
	 */
	@Override
	public final Constraint getConstraint(String conId)
	{
		// Cache hits need the exact ID as cached. A differently cased ID falls through to the
		// case-insensitive data search and creates a new constraint.
		Constraint constraint = cache.get(conId);
		if (constraint != null)
			return constraint;

		ConstraintData id = findConstraintData(conId);
		if (id == null)
		{
			logger.error("no data-object found for this : {} on {}", conId, this);
			return null;
		}
		try
		{
			constraint = createConstraint(id);
		}
		catch (Exception ex)
		{
			// Creation failures are logged and nothing is cached, so the next call tries again.
			logger.error("not found: {}", conId, ex);
		}

		// Cached under the constraint's own ID, which may differ in case from conId.
		if (constraint != null)
			cacheConstraint(constraint);
		return constraint;
	}

	/**
	 * Returns the cached constraints, after removing those that are cleaned up, belong to a resetting or deleting
	 * holder, or are dead calculation constraints
	 */
	@Override
	public final Collection<Constraint> constraints()
	{
		// An explicit iterator is used so entries can be removed during the loop without a
		// ConcurrentModificationException.
		Set<Map.Entry<String, Constraint>> entrySet = cache.entrySet();
		Iterator<Map.Entry<String, Constraint>> it = entrySet.iterator();
		// Remove die hard cases too...
		while (it.hasNext())
		{
			Map.Entry<String, Constraint> entry = it.next();
			Constraint constraint = entry.getValue();
			if (constraint.cleanedUp())
			{
				logger.warn(DebugController.DEV, "Rulesystem contains cleaned up constraint. Removing: {}", constraint);
				it.remove();
			}
			else if (constraint.getHolder().isResetting() || constraint.getHolder().isDeleting())
			{
				logger.warn(DebugController.DEV, "Rulesystem contains cleaned up constraint. Removing: {}", constraint);
				it.remove();
			}
			else if (constraint instanceof CalculationConstraint)
			{
				CalculationConstraint cc = (CalculationConstraint)constraint;
				if (cc.isDead())
				{
					logger.warn(DebugController.DEV, "Rulesystem contains cleaned up constraint. Removing: {}", constraint);
					it.remove();
				}
			}
			
		}
		// This is the live view of the cache map. Later additions or pruning show through to
		// callers.
		return cache.values();
	}
	
	
	/**
	 * Basically override me to give any natively available debug information.
	 */
	@Override
	public String getNativeSaveInfo()
	{
		String def = "No saveinfo available from " + this;
		return def;
	}
	
	/**
	 * returns formatted rulesystem state for debugsystem
	 */
	@Override
	public List<List<String>> getDebugStateInfo()
	{
		String def = "No stateinfo available from " + this;
		// One row with one cell holding the default message.
		return Arrays.asList(Arrays.asList(def));
	}



	@Override
	public String getDebugStateFormatString()
	{
		String def = "No stateinfo available from " + this;
		return def;
	}
	
	
	/* PRIVATE METHODS */

	/**
	 * stores a reference to the indicated Constraint in the cache, keyed by its id
	 */
	private void cacheConstraint(Constraint constraint)
	{
		cache.put(constraint.getID(), constraint);
	}

	/** Wrapping method to find the correct data object - use case-insensitive search */
	private ConstraintData findConstraintData(String conId)
	{
		// The first case-insensitive match wins when IDs differ only by case.
		for (ConstraintData clist : data.getConstraints())
		{
			if (clist.getID().equalsIgnoreCase(conId))
				return clist;
		}
		logger.warn("no data-object found for : {}", conId);
		return null;
	}
}
