/*
 * Base for constraints. It stores the direction, rollback and select behaviour, priorities and
 * flags from ConstraintData, and keeps a list of proxies to notify when the output changes. Static
 * helpers convert domain-mode and rollback names to their numbers and back. notifyProxy is
 * triggered by setEnabled(true) and by setInvalid(true), and it stops at the first proxy that
 * rejects the update.
 */
package com.milaren.core.state;

import com.milaren.core.api.StateValue;
import com.milaren.core.proto.ConstraintData;
import com.milaren.core.proto.ConstraintSetData;
import com.milaren.util.debug.DebugController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for constraints. A constraint notifies its assigned proxies when its output changes.
 */

public abstract class Constraint extends StateElement
{

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.Constraint");

	/** constant matching domainmode "value" */
	public final static int DOMAINMODE_VALUE = 0;

	/** constant matching domainmode "domain" */
	public final static int DOMAINMODE_DOMAIN = 1;

	/** constant matching domainmode "legalvalues" */

	public final static int DOMAINMODE_LEGALVALUES = 2;

	/** matching names for the integer-constants */
	private static final String[] DOMAINMODE_NAMES = {"value", "domain", "legalvalues"};

	/**
	 * recognizes the domainmode by name, ignoring case.
	 *
	 * @param mode
	 *
	 * @return number, defaults to Constraint.DOMAINMODE_VALUE
	 */
	public static final int domainMode(String mode)
	{
		// The loop counts down and stops before index 0, so "value" is never matched by name but
		// is still the result through the default; null or unknown text also gives 0, while
		// "Domain" gives 1.
		for (int i = DOMAINMODE_NAMES.length - 1; i > 0; i--)
			if (DOMAINMODE_NAMES[i].equalsIgnoreCase(mode))
				return i;

		return DOMAINMODE_VALUE;
	}

	// -------------------------------------------------------------------------------------------------
	// DOMAIN MODE
	// -------------------------------------------------------------------------------------------------

	/** String interpretation of domainmode */
	public final static String domainMode(int mode)
	{
		// An out-of-range number returns placeholder text instead of throwing.
		if ((mode < 0) || (mode >= DOMAINMODE_NAMES.length))
		{
			logger.error("out of bounds : {}", mode + "");
			return "Wrong domainMode";
		}
		return DOMAINMODE_NAMES[mode];
	}

	public final static int RB_STANDARD = 1;

	public final static int RB_AUTOACCEPT = 2;

	public final static int RB_NEVER = 3;

	public final static int RB_ACCEPT_ILLEGAL = 4;

	public final static int RB_ACCEPT_NONE = 5;

	public final static int RB_ASK = 6;
	public final static int RB_SOFT = 7;

	/**
	 * Each index matches its RB_ constant; index 0, "Not_Set", has no constant.
	 */
	public final static String[] ROLLBACK_NAMES = {"Not_Set", "standard", "auto", "never", "illegal", "none", "ask", "soft"};


	/**
	 * Same countdown as domainMode: "auto" gives 2 (RB_AUTOACCEPT), while "Not_Set" or unknown
	 * text gives 0.
	 */
	public final static int rollbackBehaviour(String rollbackStr)
	{
		for (int i = ROLLBACK_NAMES.length - 1; i > 0; i--)
			if (ROLLBACK_NAMES[i].equalsIgnoreCase(rollbackStr))
				return i;

		return 0;
	}

	public final static String rollbackBehavior(int roll)
	{
		if ((roll < 0) || (roll >= ROLLBACK_NAMES.length))
		{
			logger.error("out of bounds : {}", roll + "");
			return "Wrong Rollback Behavior";
		}

		return ROLLBACK_NAMES[roll];
	}

	private final Direction direction;

	private final boolean isInputOnly;

	private final boolean isOutputOnly;

	private final int rollbackBehaviour;

	private final int selectBehaviour;

	private final String ruleRef;
	private final String dictId;

	private CommonRuleSystem rules = null;

	private boolean invalid = false;


	public Constraint(CommonRuleSystem rules, ConstraintData data)
	{
		// Delegates to the state constructor, then replaces fullid with the form
		// holder:rulesystem:constraint, for example "h:r:c".
		this(rules.getState(), data);
		this.rules = rules;
		fullid = rules.getState().getHolder().getID() + ":" + rules.getID() + ":" + data.getID();
	}

	public Constraint(StateVector state, ConstraintData data)
	{
		super(state, data);
		this.fullid = super.getFullID();

		if (getValueType() == StateConstants.ValueType.NOT_SET)
		{
			logger.error("no valuetype specified on : {}", this);
		}

		/*
		 * store
		 */
		this.direction = data.getDirection();

		// When the direction is neither IN nor OUT, both flags are false, and isInput and isOutput
		// then both return true.
		this.isInputOnly = direction == Direction.IN;
		this.isOutputOnly = direction == Direction.OUT;
		this.rollbackBehaviour = data.rollback;
		this.selectBehaviour = data.getSelectBehaviour();
		this.ruleRef = data.ruleRef;
		// Without a dictId the constraint's own ID is used, and getTableName returns it.
		this.dictId = data.dictId != null ? data.dictId : data.getID();
	}

	/**
	 * sets the value on the state object that this rule depends on.
	 *
	 * @param value
	 * @param valueStatus
	 * @return false if unsuccessful setting, otherwise true
	 */

	public abstract boolean setValue(StateValue value, ValueStatus valueStatus);


	public abstract StateConstants.ConstraintType getConstraintType();


	@Override
	public final StateConstants.ElementType getElementType()
	{
		return StateConstants.ElementType.ET_CONSTRAINT;
	}

	/**
	 * @return the direction of this constraint
	 */
	public final Direction getDirection()
	{
		return direction;
	}

	/**
	 * @return whether the direction is OUT
	 */
	public boolean isOutputOnly()
	{
		return isOutputOnly;
	}

	public boolean isInputOnly()
	{
		return isInputOnly;
	}

	/**
	 * @return true unless the constraint is output only
	 */
	public final boolean isInput()
	{
		return !isOutputOnly();
	}

	public final boolean isOutput()
	{
		return !isInputOnly();
	}


	public int getRollbackBehavior()
	{
		return rollbackBehaviour;
	}


	/**
	 * With a priorities map, the status name is looked up first, then "base", then the data
	 * priority; e.g. map {base=5} with an unlisted status gives 5.
	 */
	public int getPriority(ValueStatus status)
	{
		return hasPriorities() ? getStateValuePriority(status) : getData().getPriority();
	}

	private boolean hasPriorities()
	{
		return getPriorities() != null;
	}

	private Map<String, Integer> getPriorities()
	{
		return ((ConstraintData) getData()).getPriorities();
	}

	/**
	 * With priorities present this reads the status from the input proxy's variable, so a proxy
	 * must already be assigned.
	 */
	protected int getCurrentPriority()
	{
		if (!hasPriorities())
		{
			return getData().getPriority();
		}
		ValueStatus status = getInputProxy().getMyVar().getValueStatus();
		return getPriority(status);
	}

	private int getStateValuePriority(ValueStatus status)
	{
		Map<String, Integer> priorities = getPriorities();

		Integer pri = priorities.get(status.toString());
		if (pri == null)
		{
			pri = priorities.get("base");
		}
		if (pri == null)
		{
			return getData().getPriority();
		}
		return pri;
	}

	/** whether this parameter is from softdomain */
	private boolean isSoft = false;

	// -------------------------------------------------------------------------------------------------
	// BOOLEAN METHODS
	// -------------------------------------------------------------------------------------------------

	/**
	 * @return whether this parameter was set from the "soft-domain"
	 */
	public boolean isSoft()
	{
		return isSoft;
	}

	/**
	 * sets a new softvalue
	 *
	 * @param flag the new soft value
	 */
	public void setSoft(boolean flag)
	{
		isSoft = flag;
	}

	public int selectBehavior()
	{
		return selectBehaviour;
	}

	public String getRuleRef()
	{
		return ruleRef;
	}

	public String getTableName()
	{
		return dictId;
	}

	public boolean isInvalid()
	{
		return invalid;
	}

	private boolean enabled_solo = true;

	public boolean isEnabled()
	{
		// A disabled rule system overrides the constraint's own flag.
		if ((rules != null) && !rules.isEnabled())
		{
			return false;
		}
		return enabled_solo;
	}

	public void setEnabled(boolean flag)
	{
		if (rules != null)
		{
			logger.warn("Constraints with ruletype '{}' should be enabled/disabled on the rulesystem", ConstraintSetData.ruleType(
					rules.getRuleType()));
		}
		// The own flag is stored even after the warning; only enabling notifies proxies, and only
		// when there is no rule system or it is enabled.
		enabled_solo = flag;
		if (flag && ((rules == null) || rules.isEnabled()))
		{
			notifyProxy();
		}
	}

	public RuleSystem getRuleSystem()
	{
		return rules;
	}

	public final void setInvalid(boolean flag)
	{
		// Only the change from valid to invalid notifies proxies; clearing the flag does not.
		if (flag == invalid)
		{
			return; // already set
		}
		if (!flag)
		{
			invalid = false;
		}
		else
		{
			invalid = flag;
			notifyProxy();
		}
	}

	private boolean illegal = false;

	public void setLegal()
	{
		illegal = false;
	}

	public void setIllegal()
	{
		illegal = true;
	}

	public boolean isIllegal()
	{
		return illegal;
	}


	// -------------------------------------------------------------------------------------------------
	// NOTIFICATION
	// -------------------------------------------------------------------------------------------------

	private final List<ConstraintProxy<?>> proxies = new CopyOnWriteArrayList<ConstraintProxy<?>>();

	public void assignProxy(ConstraintProxy<?> newProxy)
	{

		// Unless the constraint is output-only, it keeps at most one proxy and later ones are
		// logged and rejected; output-only constraints may have many.
		if (!isOutputOnly() && !proxies.isEmpty())
		{
			logger.error(DebugController.MODEL, "Constraint '{}' is not output only and already had a proxy: old='{}', new='{}'", this, proxies.get(0),
					newProxy);
			return;
		}

		if (notifying)
		{
			logger.debug(DebugController.MODEL, "While notifying, someone is adding proxy - '{}' on '{}'", newProxy, this);
		}

		// Adding during notification is allowed; the copy-on-write list means the running loop
		// does not see the new proxy.
		proxies.add(newProxy);
	}

	/* does nothing */
	public void setOwner(StateVar var)
	{
	}

	public void removeProxy(ConstraintProxy<?> oldProxy)
	{
		if (notifying)
		{
			logger.warn(DebugController.MODEL, "While notifying, someone is removing proxy - '{}' on '{}'", oldProxy, this);
		}

		proxies.remove(oldProxy);
	}

	/**
	 * Used only to log proxy changes made while a notification is running.
	 */
	private volatile boolean notifying = false;

	/**
	 * Notify all assigned proxies
	 *
	 * @return return true if all proxies supported the value
	 */
	public boolean notifyProxy()
	{
		// With no proxies there is nothing to reject, so the result is true.
		if (proxies.isEmpty())
		{
			logger.debug("No proxies assigned. Nothing to notify from {}", this);
			return true;
		}

		logger.debug(DebugController.SUBIN, "Notifying variable that constraint output has been updated. Constraint is '{}'", this);

		boolean result = true;

		notifying = true;
		for (ConstraintProxy<?> proxy : proxies)
		{
			logger.debug("Notifying - {} on {}", proxy, this);
			// The loop stops at the first false; e.g. with three proxies, a false from the second
			// means the third is never notified.
			result &= proxy.constraintUpdated();

			if (!result)
			{
				break;
			}
		}
		logger.debug(DebugController.SUBOUT, "Notified variable from '{}'", this);
		notifying = false;

		return result;
	}

	public boolean hasProxy()
	{
		return !proxies.isEmpty();
	}

	public Iterable<ConstraintProxy<?>> getProxies()
	{
		return proxies;
	}

	/**
	 * The first assigned proxy serves as the input proxy, and null is returned when none is
	 * assigned.
	 */
	public ConstraintProxy<?> getInputProxy()
	{
		if (!hasProxy())
		{
			return null;
		}

		return proxies.get(0);
	}

	private String fullid;

	@Override
	public String getFullID()
	{
		return fullid;
	}

	/**
	 * Every instance returns the same static map, so a change made through one caller is seen by
	 * all.
	 */
	public Map<String, String> getDebugStateInfo()
	{
		return DEFAULT_DEBUGINFO_MAP;
	}

	/* shared default returned by getDebugStateInfo */
	private static Map<String, String> DEFAULT_DEBUGINFO_MAP = new HashMap<String, String>(1);

	static
	{
		DEFAULT_DEBUGINFO_MAP.put("error", "No stateinfo available for this rulesystem");
	}

	public String getDebugStateFormatString()
	{
		String def = "No stateinfo available from " + this;
		return def;
	}

	@Override
	public String toString()
	{
		return getConstraintType() + ":" + getID();
	}

}
