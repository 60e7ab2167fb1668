/*
 * Presents several referenced state controls as one control: its legal values are gathered from
 * theirs, and a value set on it is passed on to one of them. init reads the optional trynext and
 * behavior settings, resolves the reference list into subControls, and builds a fixed domain from
 * the union of their domains. Each call to getLegalValues, setValue or getFirstPossible rebuilds
 * legalvalues and posibilitymap from the sub-controls' current state. getPositionList reads
 * whatever map the latest rebuild left. The compound itself always reports NONE, and listeners are
 * registered on the sub-controls instead.
 */
package com.milaren.core.state;

import com.milaren.core.api.Dataset;
import com.milaren.core.api.StateControl;
import com.milaren.core.api.StateValue;
import com.milaren.core.constants.ControlType;
import com.milaren.core.proto.DomainData;
import com.milaren.core.proto.StateData;
import com.milaren.core.proto.Table;
import com.milaren.core.state.domain.StateDomain;
import com.milaren.reader.ParserUtil;
import com.milaren.util.Selectable;
import com.milaren.util.debug.DebugController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompoundControl extends BaseControl
{

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.state.CompoundControl");

	private static final String PARAM_TRYNEXT = "trynext";

	private static final String PARAM_BEHAVIOUR_DEPRECATED = "behaviour";

	private static final String PARAM_BEHAVIOR = "behavior";

	private static final String[] NAMES_BEHAVIOR = new String[] { "all", "noneonly", "onevalue" };

	private static final String BEHAVIOR_NONEONLY = "noneonly";

	private static final String BEHAVIOR_ONEVALUE = "onevalue";

	private static final String BEHAVIOR_ALL = "all";


	/**
	 * When true, setValue moves on to the next candidate control after one refuses the value; when
	 * false it gives up after the first refusal.
	 */
	private boolean trynext = true;

	/**
	 * if true, referenced StateControls that already have a value are skipped
	 * when collecting the legal values. Default is false
	 */
	private boolean onlyNone = false;

	/**
	 * If true then if one or more referenced StateControls have a solution, the
	 * compound will only allow the StateValue.NONE value. Default is false.
	 */
	private boolean oneValue = false;

	/* original list of all controls */
	private final List<StateControl> subControls = new ArrayList<>();


	/*
	 * controls that currently allow each value
	 */
	private final Map<StateValue, List<StateControl>> posibilitymap = new HashMap<>();

	/* currently legal values */
	private final List<StateValue> legalvalues = new ArrayList<>();

	/**
	 * Built once by initDomain, so getDomain and getDomainObject rely on init having run first.
	 */
	private StateDomain domain = null;

	public CompoundControl(StateVector state, StateData se)
	{
		super(state, se);
	}

	// -------------------------------------------------------------------------------------------------
	// BaseVar
	// IMPLEMENTATION
	// -------------------------------------------------------------------------------------------------

	@Override
	public ControlType getControlType()
	{
		return ControlType.COMPOUND;
	}

	/**
	 * The order matters: settings are read first, then sub-controls are resolved, then the domain
	 * is built, because initDomain iterates subControls; the base init runs last.
	 */
	@Override
	public void init()
	{
		logger.trace(DebugController.MARK, "doing nothing on : {}", this);
		if (getData().hasSupData())
		{
			initData(getData());
		}

		findControllees();
		initDomain();

		super.init();
	}

	private void initData(StateData se)
	{
		Dataset dataset = se.getSupData();
		if (dataset == null)
		{
			return;
		}

		if (dataset.existConstant(PARAM_TRYNEXT))
		{
			String value = dataset.getConstantValue(PARAM_TRYNEXT);
			if (value != null)
				trynext = ParserUtil.parseBoolean(value);
		}

		// 'behaviour' is the deprecated spelling, still accepted
		if (dataset.existConstant(PARAM_BEHAVIOR) || dataset.existConstant(PARAM_BEHAVIOUR_DEPRECATED))
		{
			// The current spelling is read first, so if both constants are present "behavior" wins
			// over "behaviour".
			String value = dataset.getConstantValue(PARAM_BEHAVIOR);
			if (value == null)
			{
				// backwards compatibility
				value = dataset.getConstantValue(PARAM_BEHAVIOUR_DEPRECATED);
			}
			if (value != null)
			{
				// Matching ignores case, and each branch sets both flags, so this method never
				// leaves oneValue and onlyNone both true.
				if (value.equalsIgnoreCase(BEHAVIOR_ONEVALUE))
				{
					oneValue = true;
					onlyNone = false;
				}
				else if (value.equalsIgnoreCase(BEHAVIOR_NONEONLY))
				{
					oneValue = false;
					onlyNone = true;
				}
				else if (value.equalsIgnoreCase(BEHAVIOR_ALL))
				{
					oneValue = false;
					onlyNone = false;
				}
				else
				{
					// An unrecognized option leaves both flags at their previous values.
					logger.error("'behavior' - unrecognized option '{}'. Options are : {}", value, Arrays.toString(NAMES_BEHAVIOR));
				}
			}
		}
	}

	/**
	 * Each id in reflist is looked up on the state vector; ids with no control are logged and
	 * skipped, so subControls can be shorter than reflist.
	 */
	private void findControllees()
	{
		if (getData().reflist == null)
		{
			logger.error("no reflist : {}", this);
			return;
		}

		for (String element : getData().reflist)
		{
			StateControl control = getStateVector().getControl(element);
			if (control == null)
			{
				logger.error("statecontrol not found : {}", element);
				continue;
			}
			subControls.add(control);
		}

	}

	private void initDomain()
	{
		// first create union of all domains
		List<StateValue> unionOfElements = new ArrayList<> ();
		// The union keeps first-seen order with no duplicates, e.g. sub-domains [a,b] and [b,c]
		// give [a,b,c].
		for(StateControl control : subControls)
		{
			for(StateValue value : control.getDomain())
			{
				if (!unionOfElements.contains(value))
				{
					unionOfElements.add(value);
				}
			}
		}

		// create a domain of the control's value type
		StateConstants.ValueType valueType = getData().valueType;
		// The domain's content type follows this compound's own value type, not the types of its
		// sub-controls.
		DomainData dummyDomainData = new DomainData("domain", "domain", StateDomain.valueType2contentType(valueType));

		dummyDomainData.setValueList(unionOfElements);

		domain = StateDomain.createDomain(dummyDomainData, this, true, getData().canUnassign);
	}

	private void initSubControls()
	{
		logger.trace(DebugController.MARK, "initSubcontrols on : {}", this);
	}

	@Override
	public void updateValue()
	{

	}

	@Override
	public boolean setValue(StateValue value)
	{
		// The map is rebuilt before the lookup, so candidates reflect the sub-controls' state at
		// this moment; in oneValue mode, once a sub-control holds a value only NONE is mapped, and
		// any other value fails here.
		initSubControls();
		resetLegals();
		calculateLegalValues();

		List<StateControl> controls = posibilitymap.get(value);
		if ((controls == null) || controls.isEmpty())
		{
			logger.error("no controls have this value as legal : {}", value);
		}
		else
		{
			for (StateControl control : controls)
			{
				// A control whose legal values no longer contain the value ends the whole attempt
				// with false, without trying the remaining candidates.
				if (!control.getLegalValues().contains(value))
				{
					logger.error("specified control has changed legalvalues. Update error : {} and value {}", control, value);
					return false;
				}

				// Candidates are tried in subControls order, and the first control that accepts
				// the value ends the search.
				if (control.setValue(value))
				{
					return true;
				}

				if (!trynext)
				{
					{
						logger.error("failed setting the first option. Not trying any more : {}", controls);
						return false;
					}
				}
			}
			logger.error("failed setting any of the controls : {}", controls);
		}

		return false;
	}

	@Override
	public boolean setValue(String value)
	{
		logger.trace(DebugController.MARK, "called with : {}", value);

		// The string is resolved through getDomainValue; an unknown id returns false before any
		// sub-control is touched.
		StateValue val = getDomainValue(value);
		if (val == null)
		{
			return false;
		}

		return setValue(val);
	}

	@Override
	public StateValue getValue()
	{
		logger.trace(DebugController.MARK, "returning NONE on : {}", this);
		return StateValue.NONE;
	}

	@Override
	public boolean isInvalid()
	{
		return true;
	}

	@Override
	public boolean isIllegal()
	{
		return false;
	}

	@Override
	public boolean isNone()
	{
		return true;
	}

	@Override
	public ValueStatus getValueStatus()
	{
		return ValueStatus.SYSTEM;
	}

	/**
	 * Returns the internal list itself, which the next rebuild clears and refills, so a caller
	 * holding it sees its contents change.
	 */
	@Override
	public List<StateValue> getLegalValues()
	{
		logger.trace(DebugController.MARK, "getLegalValues on : {}", this);
		initSubControls();

		resetLegals();
		calculateLegalValues();

		return legalvalues;
	}

	/**
	 * Expects resetLegals to have run first. Example with A unset (legal [x,y]) and B holding z:
	 * oneValue adds x and y from A, then resets on B and leaves only NONE mapped to B; onlyNone
	 * keeps x and y and skips B; all adds both controls' legal values.
	 */
	private void calculateLegalValues()
	{
		for (StateControl control : subControls)
		{
			if (!control.isNone())
			{
				if (oneValue)
				{
					logger.trace(DebugController.TEST, "'oneValue' - found a not-none value : {}", control);

					// found a solution. no need to try more, but option none
					resetLegals();
					// NONE is mapped to the control that already holds a value.
					addLegalValue(StateValue.NONE, control);
					return;
				}
				else if (onlyNone)
				{
					logger.trace(DebugController.TEST, "skipping not-none variable : {}", control);
					continue;
				}
			}

			for (StateValue value : control.getLegalValues())
			{
				addLegalValue(value, control);
			}
		}
	}

	/**
	 * legalvalues stays free of duplicates, but the control list for a value grows in subControls
	 * order, and that order decides which control setValue and getFirstPossible pick first.
	 */
	private void addLegalValue(StateValue value, StateControl control)
	{
		if (!legalvalues.contains(value))
		{
			legalvalues.add(value);
		}

		List<StateControl> controls = posibilitymap.get(value);
		if (controls == null)
		{
			controls = new ArrayList<>();
			posibilitymap.put(value, controls);
		}

		controls.add(control);
	}

	/**
	 * Lists are emptied but their keys are kept, so a value legal in an earlier rebuild still maps
	 * to an empty list; this is why callers check for emptiness.
	 */
	private void resetLegals()
	{
		legalvalues.clear();
		for (List<StateControl> controls : posibilitymap.values())
		{
			controls.clear();
		}
	}

	@Override
	public StateDomain getDomainObject()
	{
		initSubControls();
		return domain;
	}

	@Override
	public List<StateValue> getDomain()
	{
		return getDomainObject().getList();
	}

	public StateControl getFirstPossible(Selectable value)
	{
		// Called for its side effect of rebuilding posibilitymap before the lookup; it returns the
		// first mapped control, or null when there is none.
		Collection<StateValue> sel = getLegalValues();
		List<StateControl> vlist = posibilitymap.get(value);

		if ((vlist == null) || (vlist.size() == 0))
		{ // fail state
			logger.error("failed to find an available Variable for : {}", value);

			logger.trace(DebugController.MARK, "continue", "getFirstPossible - available : " + sel);
		}
		else
		{
			StateControl sc = vlist.get(0);
			logger.trace(DebugController.MARK, "found slot : {}", sc);
			return sc;
		}
		return null;
	}

	public StateControl[] getPositionList(Selectable value)
	{
		logger.trace(DebugController.MARK, "getPositionList : {}", value);
		// No rebuild happens here; for a value that is mapped but no longer legal, the result is
		// an empty array rather than null.
		List<StateControl> vlist = posibilitymap.get(value);
		if (vlist == null)
		{
			logger.error("failed to find any openings");
			return null;
		}

		int count = 0;
		StateControl[] list = new StateControl[vlist.size()];
		for (StateControl sv : vlist)
		{
			logger.trace(DebugController.MARK, "found : {}", sv);
			list[count++] = sv;
		}
		return list;
	}

	@Override
	public DomainData getDefaultDomainData()
	{
		Table.ContentType contenttype = StateDomain.valueType2contentType(getValueType());
		DomainData domdata = new DomainData("defaultdomain", "Default Domain for Compound", contenttype);

		// The default domain holds only NONE and is marked dynamic.
		List<StateValue> defaultlist = Arrays.asList(new StateValue[] { StateValue.NONE });
		domdata.setValueList(defaultlist);
		domdata.setDynamic(true);

		return domdata;
	}

	@Override
	public void addStateListener(StateListener stateListener)
	{
		initSubControls();
		// Each sub-control gets the listener, so a change in any one of them reaches it;
		// removeStateListener mirrors this.
		for (StateControl control : subControls)
		{
			control.addStateListener(stateListener);
		}
	}

	@Override
	public void removeStateListener(StateListener stateListener)
	{
		initSubControls();
		for (StateControl control : subControls)
		{
			control.removeStateListener(stateListener);
		}
	}
}
