package com.milaren.core.state.calculation;

import com.milaren.core.state.Direction;
import com.milaren.reader.Tag;
import com.milaren.util.debug.DebugController;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The parameters of a calculation, keyed by their id.
 * <p>
 * The controller creates a parameter for each of its constraints, fills
 * them with the constraint values and passes the collection to the
 * calculation. Parameters flow IN, OUT or BOTH.
 */
public class CalcParameterCollectionImpl implements CalcParameterCollection
{
	private static final Logger logger = LoggerFactory.getLogger(CalcParameterCollectionImpl.class.getName());

	/**
	 * Keyed by id, so iteration order is unspecified, and adding a parameter with an existing id
	 * replaces the old one.
	 */
	private final Map<String, CalcParameter> parameters = new HashMap<String, CalcParameter>();

	public CalcParameterCollectionImpl()
	{

	}

	public CalcParameterCollectionImpl(Tag tag)
	{
		fromXMLTag(tag);
	}

	@Override
	public Iterator<CalcParameter> iterator()
	{
		return parameters.values().iterator();
	}

	@Override
	public int size()
	{
		return parameters.size();
	}

	@Override
	public CalcParameter getParameter(String paramID)
	{
		return parameters.get(paramID);
	}

	public void add(CalcParameter param)
	{
		// A null parameter is logged and ignored. A duplicate id replaces the earlier entry.
		if (param == null)
		{
			logger.error("Cannot add a null parameter");
			return;
		}
		parameters.put(param.getID(), param);
	}

	/** assigns the values and invalid/changed states from the
	 *  input-collection to this collection.
	 *
	 * @param srcparameters
	 */
	public void assign(CalcParameterCollection srcparameters)
	{
		// Only parameters already present here are updated. Unknown source ids are logged and
		// skipped, and parameters missing from the source keep their values.
		for (CalcParameter source : srcparameters)
		{
			String sourceId = source.getID();
			BaseCalcParameter target = (BaseCalcParameter) getParameter(sourceId);
			if (target == null)
			{
				logger.error("collection does not have parameter {}", sourceId);
				continue;
			}
			target.assign(source);
		}
	}


	/** creates a deep clone of this calc-parameter collection. */
	public CalcParameterCollectionImpl deepClone()
	{
		// Each parameter is copied through its own clone().
		CalcParameterCollectionImpl res = new CalcParameterCollectionImpl();
		for (CalcParameter param : this)
		{
			CalcParameter clonedParam = (CalcParameter) param.clone();
			res.add(clonedParam);
		}
		return res;
	}


	/** do the IN/BOTH parameters of the other collection equal those in this collection.
	 * @param collectionOther
	 */
	public boolean inputParametersMatch(CalcParameterCollection collectionOther)
	{

		// Walks the other collection and compares its IN and BOTH parameters by equals. A
		// parameter found only in this collection is not checked. A null collection never matches.
		if (collectionOther == null)
		{
			return false;
		}

		Iterator<CalcParameter> e = collectionOther.iterator();
		while (e.hasNext())
		{
			CalcParameter paramOther = e.next();
			if (paramOther.getFlow() != Direction.IN && paramOther.getFlow() != Direction.BOTH)
			{
				continue;
			}
			// only check IN/BOTH parameters.
			CalcParameter paramThis = getParameter(paramOther.getID());
			if (paramThis == null)
			{
				logger.error("Parameter '{}' not present in parametercollection", paramOther.getID());
				return false;
			}
			if (!paramOther.equals(paramThis))
			{
				return false;
			}
		}
		return true;
	}


	/** are the pure input-parameters in the two collections the same.
	 * @param collectionB
	 */
	public boolean pureInputParametersMatch(CalcParameterCollection collectionB)
	{

		// Walks this collection and compares only its IN parameters. IN parameters present only in
		// collectionB are ignored, so the test is not symmetric.
		if (collectionB == null)
		{
			return false;
		}

		Iterator<CalcParameter> e = iterator();
		while (e.hasNext())
		{
			CalcParameter param1 = e.next();
			if (param1.getFlow() == Direction.IN)
			{
				CalcParameter param2 = collectionB.getParameter(param1.getID());
				if (param2 == null)
				{
					logger.error("Parameter '{}' not present in parametercollection", param1.getID());
					return false;
				}
				if (!param1.equals(param2))
				{
					logger.debug(DebugController.NOTE, "not equal : {} with {}", param1, param2);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Compares every parameter of collectionB whose flow is not OUT, using equals.
	 */
	public boolean parametersMatch(CalcParameterCollection collectionB)
	{

		if (collectionB == null)
		{
			return false;
		}

		Iterator<CalcParameter> e = collectionB.iterator();
		while (e.hasNext())
		{
			CalcParameter param1 = e.next();
			if (param1.getFlow() == Direction.OUT) //we are only comparing all input parameters
			{
				continue;
			}
			CalcParameter param2 = getParameter(param1.getID());
			if (param2 == null)
			{
				logger.error("Parameter '{}' not present in parametercollection", param1.getID());
				return false;
			}
			if (!param1.equals(param2))
			{
				return false;
			}
		}
		return true;
	}

	public Tag toXMLTag(String name)
	{
		Tag res = Tag.createTag(name);



		Iterator<CalcParameter> e = this.iterator();
		while (e.hasNext())
		{
			CalcParameter param = e.next();
			res.addSubTag(param.toXMLTag());
		}
		return res;
	}

	public boolean fromXMLTag(Tag tag)
	{
		// The tag-level invalid attribute is applied to every parameter read. A missing attribute
		// means valid.
		String invalidstr = tag.getParameter("invalid");
		boolean invalid =  "true".equalsIgnoreCase(invalidstr);

		// Existing parameters are dropped first, so this replaces the content instead of merging.
		parameters.clear();
		boolean flag = true;
		Iterator iterator = tag.iterator();
		while (iterator.hasNext())
		{
			Tag subTag = (Tag) iterator.next();
			BaseCalcParameter param = BaseCalcParameter.createFromTag(subTag);
			if (param == null)
			{
				// A bad sub-tag makes the result false, but the remaining sub-tags are still
				// loaded.
				flag = false;
				logger.error("subtag is not a valid parameter : {}", subTag.toXML());
				continue;
			}
			param.setInvalid(invalid);
			add(param);
		}
		return flag;
	}

	/**
	 * True if any single parameter is invalid; an empty collection is valid.
	 */
	public boolean isInvalid()
	{
		Iterator<CalcParameter> e = this.iterator();
		while (e.hasNext())
		{
			BaseCalcParameter param = (BaseCalcParameter) e.next();
			if (param.isInvalid())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * IN parameters keep their invalid flag.
	 */
	public void setInvalidFlags(boolean invalid)
	{
		Iterator<CalcParameter> e = this.iterator();
		while (e.hasNext())
		{
			BaseCalcParameter param = (BaseCalcParameter) e.next();
			if (param.getFlow() == Direction.OUT || param.getFlow() == Direction.BOTH)
			{
				param.setInvalid(invalid);
			}
		}
	}

	/** finds a parameter that has changed - returns the first one found.
	 * @return null if none has changed
	 * @see CalcParameter#isChanged()
	 */
	public CalcParameter getChangedParameter()
	{
		// Because of the hash ordering, which changed parameter comes first is arbitrary when
		// several have changed.
		for (CalcParameter parameter : this)
		{
			if (parameter.isChanged())
			{
				return parameter;
			}
		}
		return null;
	}

	/** call this to clear all changed flags.
	 * @see CalcParameter#isChanged()
	 */
	public void clearChangedFlags()
	{
		for (CalcParameter element : this)
		{
			BaseCalcParameter cparam = (BaseCalcParameter) element;
			cparam.setChanged(false);
		}
	}




	public void printParameters()
	{
		logger.debug("Content of CalcParameter Collection:");
		Iterator e = this.iterator();
		while (e.hasNext())
		{
			BaseCalcParameter param = (BaseCalcParameter) e.next();
			logger.debug("Parameter: " + param.getID() + "<value=" + param.getStringValue() + ", invalid=" + param.isInvalid() + ", changed=" + param.isChanged()+" >");
		}
	}
}
