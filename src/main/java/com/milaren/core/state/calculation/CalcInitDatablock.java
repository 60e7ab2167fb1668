package com.milaren.core.state.calculation;

import com.milaren.core.api.Dataset;
import com.milaren.core.proto.ConstraintSetData;
import com.milaren.core.state.StateVector;
import com.milaren.core.state.StateVectorRules;
import com.milaren.core.system.io.ResourceLocator;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the information sent to the calculation on initialization.
 *  <br>
 * It is a view on the state vector that owns the calculation, if any,
 * and pipes some extra data to the calculation.
 */
public class CalcInitDatablock
{
	private static final Logger logger = LoggerFactory.getLogger(CalcInitDatablock.class.getName());

	
	private StateVector state = null;
	private ConstraintSetData calculationData = null;
	private String rulePath;

	private final String calculationID;
	private final ResourceLocator locator;
	private final String filename;
	private final String script;
	private final int scriptsourcetype;
	private Dataset extraData;
	private String ownerId;

	/**
	 * state may be null; the holder id is then the empty string.
	 */
	public static final CalcInitDatablock createStateBlock(ConstraintSetData data
		, StateVector state
		, String rulePath
		, ResourceLocator locator
		)
	{
		return new CalcInitDatablock(data, state, rulePath, locator);
	}

	/**
	 * A block with no file name, locator or state. A non-empty script gives source type 1, while a
	 * null or empty script keeps -1. getResource and getCalculationController use the locator and
	 * the state, so they must not be called on such a block.
	 */
	public static final CalcInitDatablock createSimpleBlock(String id, String script)
	{
		return new CalcInitDatablock(id, null, script, -1, null);
	}

	private CalcInitDatablock(ConstraintSetData calculationData
		, StateVector state
		, String rulePath
		, ResourceLocator locator
		)
	{
		this(calculationData.getID()
			, calculationData.getFileName()
			, calculationData.getScript()
			, calculationData.getScriptSourceType()
			, locator);
		this.calculationData = calculationData;
		this.extraData = calculationData.getExtraData();
		this.state = state;
		this.rulePath = rulePath;

		// Empty holder id when there is no state.
		this.ownerId = state != null  ? state.getHolder().getID() : "";
	}

	/**
	 * Source type rule: a non-empty script with no file name gives 1 and drops no data; any file
	 * name gives 2 and discards the script; otherwise the passed type is kept. For example, id "a"
	 * with an empty script and no file keeps -1.
	 */
	private CalcInitDatablock(String id
		, String filename
		, String script
		, int scriptsourcetype
		, ResourceLocator locator)
	{
		if (script != null
			&& !script.isEmpty()
			&& filename == null)
		{
			this.scriptsourcetype = 1;
			this.script = script;
			this.filename = null;
		}
		else
		if (filename != null)
		{
			this.scriptsourcetype = 2;
			this.filename = filename;
			this.script = null;
		}
		else
		{
			this.scriptsourcetype = scriptsourcetype;
			this.script = script;
			this.filename = filename;
		}
		this.locator = locator;
		this.calculationID = id;
	}


	/** store app-data to be sent to the calculation */
	public void setExtraData(Dataset extradata)
	{
		this.extraData = extradata;
	}

	public ConstraintSetData getCalculationData()
	{
		return calculationData;
	}

	public String getRulePath()
	{
		return rulePath;
	}

	public boolean hasExtraData()
	{
		return extraData != null;
	}

	/**
	 * here is the datasets that are to be
	 * associated with a calculation
	 * @return the extraData connected to this calculation
	 */
	public Dataset getExtraData()
	{
		return extraData;
	}

	public String getCalculationID()
	{
		return calculationID;
	}

	public String getHolderID()
	{
		return ownerId;
	}

	public Calculation getCalculation(String calcid)
	{
		CalcController calcctr = getCalculationController(calcid);
		if (calcctr == null)
		{
			return null;
		}
		return calcctr.getCalculation();
	}


	/**
	 * The state must be a StateVectorRules. An unknown id is logged and yields null.
	 */
	public CalcController getCalculationController(String calcid)
	{
		CalcController calcctr = ((StateVectorRules)state).getCalcController(calcid);
		if (calcctr == null)
		{
			logger.error("The calculation '{}' is not found.", calcid);
			return null;
		}
		return calcctr;
	}

	public URL getResource(String file)
	{
		return locator.getResource(file);
	}

	/** 1 when only a script is given, 2 when a file name is given,
	 * otherwise the source type that was passed in
	 * */
	public int getScriptSourceType()
	{
		return scriptsourcetype;
	}

	public String getScript()
	{
		return script;
	}

	public String getFileName()
	{
		return filename;
	}
	


}
